/*
 * Serves camera output over a small hand-written HTTP/1.1 server on one TCP port. start() binds
 * the listening socket on a pooled thread and hands each accepted connection to another pooled
 * thread. There, handleClient reads only the request line and dispatches on its path, either to a
 * one-shot reply (JPEG, status JSON, control result, health, index) or to a long-lived stream
 * (MJPEG polled from frameStore, or H.264 chunks taken from a per-client subscription). The
 * running flag is shared by the accept loop and every stream loop, so stop() ends them all, while
 * the h264Clients set lets disconnectH264Clients cut only the video streams.
 */
package com.prilenex.mycam

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class MjpegServer(
    private val frameStore: FrameStore,
    private val rawFrameStore: FrameStore,
    private val phonePreviewFrameStore: FrameStore,
    private val h264ChunkStore: H264ChunkStore,
    private val onH264ClientConnected: () -> Unit,
    private val onControlRequest: (String) -> Boolean,
    private val onStatusRequest: () -> String,
    private val port: Int = 8080
) {
    /**
     * Volatile because the accept thread writes it and stop() reads it from the caller's thread;
     * it stays null until the bind succeeds.
     */
    @Volatile private var serverSocket: ServerSocket? = null
    private val running = AtomicBoolean(false)
    /**
     * A var so start() can replace a pool that stop() has shut down; the same pool runs the accept
     * loop and every client handler.
     */
    private var executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Holds the sockets of active /h264 and /h264frames clients so disconnectH264Clients can close
     * them from another thread.
     */
    private val h264Clients = Collections.synchronizedSet(LinkedHashSet<Socket>())

    fun start() {
        // Only the caller that flips false to true proceeds, so a second start() while running
        // does nothing.
        if (!running.compareAndSet(false, true)) return
        if (executor.isShutdown) executor = Executors.newCachedThreadPool()

        executor.execute {
            val socket = try {
                ServerSocket(port).also { serverSocket = it }
            } catch (_: IOException) {
                // Clearing the flag on a bind failure, such as the port being in use, lets a later
                // start() try again instead of returning at once.
                running.set(false)
                return@execute
            }
            // The loop ends with its own socket, so after a restart it cannot accept on the next one.
            while (running.get() && !socket.isClosed) {
                val client = try {
                    socket.accept()
                } catch (_: Exception) {
                    // accept() throws once stop() closes the socket, and null sends the loop back
                    // to its condition, which then ends.
                    null
                }

                if (client != null) {
                    // Each client gets its own thread because the stream handlers block for the
                    // life of the connection.
                    executor.execute {
                        try {
                            handleClient(client)
                        } catch (_: SocketException) {
                            // Client disconnected.
                            client.closeQuietly()
                        } catch (_: IOException) {
                            client.closeQuietly()
                        } catch (_: InterruptedException) {
                            client.closeQuietly()
                            // Restores the interrupt flag so the pool thread still sees the
                            // shutdown that interrupted it.
                            Thread.currentThread().interrupt()
                        } catch (_: Exception) {
                            client.closeQuietly()
                        }
                    }
                }
            }
            // stop() may have run before serverSocket was set, so the socket is closed here too.
            runCatching { socket.close() }
        }
    }

    fun stop() {
        // Cleared first so every stream loop stops at its next check.
        running.set(false)
        try {
            // Closing the listener unblocks the pending accept().
            serverSocket?.close()
        } catch (_: Exception) {
        }
        // Interrupts all pool threads, which wakes handlers sleeping in streamMjpeg or waiting in
        // blocking calls.
        executor.shutdownNow()
    }

    fun disconnectH264Clients() {
        val clients = synchronized(h264Clients) {
            // Copied under the set's lock because iterating a synchronized set needs manual
            // locking; closing outside the lock keeps stream threads free to remove themselves
            // meanwhile.
            h264Clients.toList()
        }
        clients.forEach { client ->
            client.closeQuietly()
        }
        // Stream handlers also remove their socket in finally, so this only clears any entries
        // still left.
        h264Clients.removeAll(clients)
    }

    private fun handleClient(socket: Socket) {
        // Closes the socket whenever the chosen handler returns or throws, which is what ends each
        // Connection: close reply.
        socket.use {
            configureLowLatencySocket(it)

            val reader = BufferedReader(InputStreamReader(it.getInputStream(), Charsets.UTF_8))
            // Only the first line, such as "GET /status HTTP/1.1", is read and headers are left
            // unread. An empty stream gives "", which falls through to the index page.
            val requestLine = reader.readLine() ?: ""

            when {
                // The trailing space keeps "GET /h264 " from matching "GET /h264frames ". These
                // exact-path checks also mean a path with a query string, such as /snapshot.jpg?x,
                // reaches sendIndex.
                requestLine.contains("GET /h264 ") -> streamH264(it)
                requestLine.contains("GET /h264frames ") -> streamH264Frames(it)
                requestLine.contains("GET /mjpeg ") -> streamMjpeg(it)
                requestLine.contains("GET /snapshot.jpg ") -> sendSnapshot(it)
                requestLine.contains("GET /debug/raw.jpg ") -> sendJpeg(it, rawFrameStore.latest())
                requestLine.contains("GET /debug/phone-preview.jpg ") -> sendJpeg(
                    it,
                    phonePreviewFrameStore.latest()
                )
                // No trailing space here, so any path or query under /control/ matches, and the
                // whole request line is passed to the callback for parsing.
                requestLine.contains("GET /control/") -> sendControlResult(it, onControlRequest(requestLine))
                requestLine.contains("GET /status ") -> sendStatus(it)
                requestLine.contains("GET /health ") -> sendHealth(it)
                else -> sendIndex(it)
            }
        }
    }

    private fun sendHealth(socket: Socket) {
        val body = "OK".toByteArray()
        val out = BufferedOutputStream(socket.getOutputStream())

        out.write(
            httpHeader(
                "HTTP/1.1 200 OK",
                "Content-Type: text/plain; charset=utf-8",
                "Content-Length: ${body.size}",
                "Connection: close"
            )
        )
        out.write(body)
        out.flush()
    }

    private fun sendStatus(socket: Socket) {
        // Content-Length must count encoded bytes, not characters; for example, "é" is one
        // character but two UTF-8 bytes.
        val body = onStatusRequest().toByteArray()
        val out = BufferedOutputStream(socket.getOutputStream())

        out.write(
            httpHeader(
                "HTTP/1.1 200 OK",
                "Content-Type: application/json; charset=utf-8",
                "Content-Length: ${body.size}",
                "Cache-Control: no-cache",
                "Connection: close"
            )
        )
        out.write(body)
        out.flush()
    }

    private fun sendIndex(socket: Socket) {
        val html = """
            <!doctype html>
            <html>
            <head><title>MyCam</title></head>
            <body style="font-family:sans-serif">
            <h1>MyCam</h1>
            <p>H.264 stream: <code>/h264</code></p>
            <p>H.264 framed stream: <code>/h264frames</code></p>
            <p>Debug raw frame: <code>/debug/raw.jpg</code></p>
            <p>Debug phone preview: <code>/debug/phone-preview.jpg</code></p>
            <p>Control zoom: <code>/control/zoom?delta=0.2</code></p>
            <p>Control focus: <code>/control/focus?x=0.5&amp;y=0.5</code></p>
            <p>Control auto focus: <code>/control/autofocus</code></p>
            <p>Status: <code>/status</code></p>
            <p>Health: <code>/health</code></p>
            </body>
            </html>
        """.trimIndent().toByteArray()

        val out = BufferedOutputStream(socket.getOutputStream())

        out.write(
            httpHeader(
                "HTTP/1.1 200 OK",
                "Content-Type: text/html; charset=utf-8",
                "Content-Length: ${html.size}",
                "Connection: close"
            )
        )
        out.write(html)
        out.flush()
    }

    private fun sendControlResult(socket: Socket, ok: Boolean) {
        // A true result gives 200 with a 2-byte body, and false gives 400 with a 4-byte body.
        val body = (if (ok) "OK" else "FAIL").toByteArray()
        val out = BufferedOutputStream(socket.getOutputStream())

        out.write(
            httpHeader(
                if (ok) "HTTP/1.1 200 OK" else "HTTP/1.1 400 Bad Request",
                "Content-Type: text/plain; charset=utf-8",
                "Content-Length: ${body.size}",
                "Connection: close"
            )
        )
        out.write(body)
        out.flush()
    }

    private fun sendSnapshot(socket: Socket) {
        sendJpeg(socket, frameStore.latest())
    }

    private fun sendJpeg(socket: Socket, jpeg: ByteArray?) {
        val out = BufferedOutputStream(socket.getOutputStream())

        if (jpeg == null) {
            // Sent when the store has no frame yet; the reply has no body and no Content-Length.
            out.write(httpHeader("HTTP/1.1 503 Service Unavailable", "Connection: close"))
            out.flush()
            return
        }

        out.write(
            httpHeader(
                "HTTP/1.1 200 OK",
                "Content-Type: image/jpeg",
                "Content-Length: ${jpeg.size}",
                "Connection: close"
            )
        )
        out.write(jpeg)
        out.flush()
    }

    private fun streamMjpeg(socket: Socket) {
        val out = BufferedOutputStream(socket.getOutputStream())

        try {
            out.write(
                httpHeader(
                    "HTTP/1.1 200 OK",
                    "Content-Type: multipart/x-mixed-replace; boundary=frame",
                    "Cache-Control: no-cache",
                    "Connection: close"
                )
            )

            var lastFrame: ByteArray? = null

            while (running.get() && !socket.isClosed) {
                val jpeg = frameStore.latest()

                // Compares by reference, so a frame is sent only when the store holds a new array,
                // not when the content merely differs.
                if (jpeg != null && jpeg !== lastFrame) {
                    out.write("--frame\r\n".toByteArray())
                    out.write("Content-Type: image/jpeg\r\n".toByteArray())
                    out.write("Content-Length: ${jpeg.size}\r\n\r\n".toByteArray())
                    out.write(jpeg)
                    out.write("\r\n".toByteArray())
                    out.flush()

                    lastFrame = jpeg
                }

                // Polls about every 15 ms, capping the stream near 66 frames per second; an
                // interrupt here propagates to the task's catch in start().
                Thread.sleep(15)
            }
        } catch (_: SocketException) {
            // Client disconnected.
        } catch (_: IOException) {
        }
    }

    private fun streamH264(socket: Socket) {
        val out = BufferedOutputStream(socket.getOutputStream())
        // Opened before the try so the finally block always has a subscription to close.
        val subscription = h264ChunkStore.openSubscription()

        try {
            h264Clients.add(socket)
            // Runs after the socket is registered and before any bytes are written.
            onH264ClientConnected()

            out.write(
                httpHeader(
                    "HTTP/1.1 200 OK",
                    "Content-Type: video/H264",
                    "Cache-Control: no-cache",
                    "Connection: close"
                )
            )

            while (running.get() && !socket.isClosed) {
                val frame = subscription.take()
                // Chunks are written back to back with no length prefix or boundary, and there is
                // no Content-Length, so the body ends only when the connection closes.
                out.write(frame.bytes)
                out.flush()
            }
        } catch (_: SocketException) {
            // Client disconnected.
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } finally {
            h264Clients.remove(socket)
            h264ChunkStore.closeSubscription(subscription)
        }
    }

    private fun streamH264Frames(socket: Socket) {
        val out = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
        val subscription = h264ChunkStore.openSubscription()

        try {
            h264Clients.add(socket)
            onH264ClientConnected()

            out.write(
                httpHeader(
                    "HTTP/1.1 200 OK",
                    "Content-Type: application/vnd.phonewebcam.h264frames",
                    "X-MyCam-Frame-Protocol: 3",
                    "Cache-Control: no-cache",
                    "Connection: close"
                )
            )

            while (running.get() && !socket.isClosed) {
                val frame = subscription.take()
                // Each frame has a 28-byte big-endian prefix: a 4-byte length and then three
                // 8-byte longs, so a 1000-byte chunk takes 1028 bytes on the wire.
                out.writeInt(frame.bytes.size)
                out.writeLong(frame.capturedUnixMs)
                out.writeLong(frame.sequence)
                out.writeLong(frame.captureDelayMs)
                out.write(frame.bytes)
                out.flush()
            }
        } catch (_: SocketException) {
            // Client disconnected.
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } finally {
            h264Clients.remove(socket)
            h264ChunkStore.closeSubscription(subscription)
        }
    }

    private fun httpHeader(vararg lines: String): ByteArray {
        // For example, ("HTTP/1.1 200 OK", "Connection: close") gives "HTTP/1.1 200
        // OK\r\nConnection: close\r\n\r\n", where the blank line ends the header block.
        return (lines.joinToString("\r\n") + "\r\n\r\n").toByteArray()
    }

    private fun Socket.closeQuietly() {
        try {
            // Close failures are ignored because the connection is being dropped anyway.
            close()
        } catch (_: IOException) {
        }
    }

    private fun configureLowLatencySocket(socket: Socket) {
        // Disable Nagle buffering and keep socket buffers small for low-latency streaming.
        try {
            socket.tcpNoDelay = true
            socket.keepAlive = true
            socket.sendBufferSize = 16 * 1024
            socket.receiveBufferSize = 8 * 1024
        } catch (_: Exception) {
        }
    }
}
