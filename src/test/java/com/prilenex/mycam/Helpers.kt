package com.prilenex.mycam

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.net.ConnectException
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

// Sends a GET to the server on localhost, waiting for it to listen; the caller reads the answer.
fun openRequest(port: Int, path: String): Socket {
    val deadline = System.currentTimeMillis() + 5000
    while (true) {
        try {
            return Socket("127.0.0.1", port).apply {
                soTimeout = 5000
                getOutputStream().write("GET $path HTTP/1.1\r\nHost: localhost\r\n\r\n".toByteArray())
            }
        } catch (error: ConnectException) {
            if (System.currentTimeMillis() > deadline) throw error
            Thread.sleep(20)
        }
    }
}

fun httpGet(port: Int, path: String): String =
    openRequest(port, path).use { it.getInputStream().readBytes().toString(Charsets.ISO_8859_1) }

// Reads a stream's head, up to and including the blank line.
fun readHead(input: InputStream): String {
    val head = ByteArrayOutputStream()
    while (!head.toString(Charsets.ISO_8859_1).endsWith("\r\n\r\n")) head.write(input.read().also { check(it >= 0) })
    return head.toString(Charsets.ISO_8859_1)
}

// Reads one /h264frames chunk: int length, long capturedUnixMs, long sequence, long captureDelayMs, bytes.
fun DataInputStream.readChunk(): H264ChunkStore.Chunk {
    val size = readInt()
    val capturedUnixMs = readLong()
    val sequence = readLong()
    val captureDelayMs = readLong()
    return H264ChunkStore.Chunk(readNBytes(size), capturedUnixMs, sequence, captureDelayMs)
}

// The subscription's next chunk, or null when none comes within the wait.
fun H264ChunkStore.Subscription.takeWithin(millis: Long): H264ChunkStore.Chunk? {
    val executor = Executors.newSingleThreadExecutor()
    try {
        return executor.submit<H264ChunkStore.Chunk> { take() }.get(millis, TimeUnit.MILLISECONDS)
    } catch (_: TimeoutException) {
        return null
    } finally {
        executor.shutdownNow()
    }
}
