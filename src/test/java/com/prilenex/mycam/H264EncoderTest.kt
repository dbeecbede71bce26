package com.prilenex.mycam

import android.util.Size
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class H264EncoderTest {
    @Test
    fun framesWrittenIntoItsSurfaceArePublishedAsChunks() {
        val store = H264ChunkStore()
        val subscription = store.openSubscription()
        val encoder = H264Encoder(Size(1280, 720), store)
        encoder.start()
        val frameUnixMs = System.currentTimeMillis()
        repeat(3) { assertTrue(ShadowHardwareEncoder.writeFrame(encoder.inputSurface, System.nanoTime())) }

        assertEquals(0x67, subscription.takeWithin(2000)!!.bytes[4].toInt())
        for (sequence in 0L..2L) {
            val chunk = subscription.takeWithin(2000)!!
            assertEquals(sequence, chunk.sequence)
            assertTrue(chunk.captureDelayMs >= 0)
            assertTrue(abs(chunk.capturedUnixMs - frameUnixMs) < 1000)
        }

        encoder.stop()
        assertFalse(ShadowHardwareEncoder.writeFrame(encoder.inputSurface, System.nanoTime()))
        assertNull(subscription.takeWithin(300))
    }
}
