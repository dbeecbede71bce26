// Stand-in for the phone's hardware H.264 encoder (a device, not rebuilt): a Robolectric shadow of MediaCodec whose
// input surface exists. A frame that the camera writes into it becomes a small synthetic access unit that moves
// through Robolectric's pass-through codec; it makes no picture.
package com.prilenex.mycam

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.os.Bundle
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import java.util.concurrent.ConcurrentHashMap

@Implements(MediaCodec::class)
class ShadowHardwareEncoder : ShadowMediaCodec() {
    @RealObject
    private lateinit var codec: MediaCodec
    private var configSent = false
    private var keyFrameRequested = true
    private var lastKeyFrameUs = 0L

    @Implementation
    protected fun createInputSurface(): Surface =
        Surface(SurfaceTexture(0)).also { encoderBySurface[it] = this }

    @Implementation
    protected fun setParameters(params: Bundle) {
        if (params.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) keyFrameRequested = true
    }

    @Synchronized
    private fun encode(timestampNs: Long) {
        val timestampUs = timestampNs / 1000
        if (!configSent) {
            configSent = queue(SPS_PPS, timestampUs, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
        }
        val keyFrame = keyFrameRequested || timestampUs - lastKeyFrameUs >= KEY_FRAME_INTERVAL_US
        if (queue(if (keyFrame) IDR_SLICE else P_SLICE, timestampUs, if (keyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0) &&
            keyFrame
        ) {
            keyFrameRequested = false
            lastKeyFrameUs = timestampUs
        }
    }

    // Like a busy hardware encoder, drops the frame when no input buffer is free.
    private fun queue(bytes: ByteArray, timestampUs: Long, flags: Int): Boolean {
        val index = codec.dequeueInputBuffer(0)
        if (index < 0) return false
        codec.getInputBuffer(index)!!.put(bytes)
        codec.queueInputBuffer(index, 0, bytes.size, timestampUs, flags)
        return true
    }

    companion object {
        private const val KEY_FRAME_INTERVAL_US = 1_000_000L
        private val SPS_PPS = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, 0xce.toByte(), 0x3c, 0x80.toByte())
        private val IDR_SLICE = byteArrayOf(0, 0, 0, 1, 0x65, 0x88.toByte(), 0x84.toByte(), 0)
        private val P_SLICE = byteArrayOf(0, 0, 0, 1, 0x41, 0x9a.toByte(), 0x02, 0)
        private val encoderBySurface = ConcurrentHashMap<Surface, ShadowHardwareEncoder>()

        // Stands for the camera writing a frame, captured at timestampNs (System.nanoTime()), into a surface;
        // false when the surface is no live encoder's input.
        @JvmStatic
        fun writeFrame(surface: Surface, timestampNs: Long): Boolean {
            val encoder = encoderBySurface[surface]?.takeIf { surface.isValid } ?: return false
            encoder.encode(timestampNs)
            return true
        }
    }
}
