package com.prilenex.mycam

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.DataInputStream
import java.net.ServerSocket

class MjpegServerTest {
    private val frameStore = FrameStore()
    private val rawFrameStore = FrameStore()
    private val phonePreviewFrameStore = FrameStore()
    private val chunkStore = H264ChunkStore()
    private val port = ServerSocket(0).use { it.localPort }
    private val server = MjpegServer(
        frameStore, rawFrameStore, phonePreviewFrameStore, chunkStore, {}, { false }, { "{}" }, port
    )

    @Before
    fun start() = server.start()

    @After
    fun stop() = server.stop()

    @Test
    fun jpegEndpointsAnswerFromTheirOwnStores() {
        assertTrue(httpGet(port, "/snapshot.jpg").startsWith("HTTP/1.1 503"))
        frameStore.put("snapshot".toByteArray())
        rawFrameStore.put("raw".toByteArray())
        phonePreviewFrameStore.put("preview".toByteArray())
        assertTrue(httpGet(port, "/snapshot.jpg").endsWith("\r\n\r\nsnapshot"))
        assertTrue(httpGet(port, "/debug/raw.jpg").endsWith("\r\n\r\nraw"))
        assertTrue(httpGet(port, "/debug/phone-preview.jpg").endsWith("\r\n\r\npreview"))
    }

    @Test
    fun mjpegSendsAFramePart() {
        frameStore.put("jpeg".toByteArray())
        openRequest(port, "/mjpeg").use { socket ->
            val input = socket.getInputStream()
            assertTrue(readHead(input).contains("multipart/x-mixed-replace; boundary=frame"))
            val part = readHead(input)
            assertTrue(part.startsWith("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: 4"))
            assertEquals("jpeg", String(input.readNBytes(4)))
        }
    }

    @Test
    fun h264FramesWritesLengthTimesSequenceAndBytes() {
        // The stream's head goes out with its first chunk, so the chunk is the config one, which a new client gets first.
        chunkStore.publish(H264ChunkStore.Chunk(byteArrayOf(0, 0, 0, 1, 0x67), 1234L, 7L, 3L), true)
        openRequest(port, "/h264frames").use { socket ->
            val input = DataInputStream(socket.getInputStream())
            assertTrue(readHead(input).contains("X-MyCam-Frame-Protocol: 3"))
            val chunk = input.readChunk()
            assertArrayEquals(byteArrayOf(0, 0, 0, 1, 0x67), chunk.bytes)
            assertEquals(1234L, chunk.capturedUnixMs)
            assertEquals(7L, chunk.sequence)
            assertEquals(3L, chunk.captureDelayMs)
        }
    }
}
