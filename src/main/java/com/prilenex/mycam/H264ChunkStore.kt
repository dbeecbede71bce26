package com.prilenex.mycam

import java.util.concurrent.ArrayBlockingQueue

// Fans encoder output out to the H.264 stream clients; the latest codec config goes first to each new one.
class H264ChunkStore {
    class Chunk(
        val bytes: ByteArray,
        val capturedUnixMs: Long,
        val sequence: Long,
        val captureDelayMs: Long
    )

    class Subscription {
        private val queue = ArrayBlockingQueue<Chunk>(MAX_PENDING_CHUNKS)

        fun take(): Chunk = queue.take()

        internal fun offer(chunk: Chunk) {
            // A stalled client loses its oldest chunks instead of blocking the publisher.
            while (!queue.offer(chunk)) queue.poll()
        }
    }

    private val subscriptions = LinkedHashSet<Subscription>()
    private var config: Chunk? = null

    @Synchronized
    fun openSubscription(): Subscription = Subscription().also { subscription ->
        config?.let(subscription::offer)
        subscriptions.add(subscription)
    }

    @Synchronized
    fun closeSubscription(subscription: Subscription) {
        subscriptions.remove(subscription)
    }

    @Synchronized
    fun publish(chunk: Chunk, isConfig: Boolean) {
        if (isConfig) config = chunk
        subscriptions.forEach { it.offer(chunk) }
    }

    companion object {
        const val MAX_PENDING_CHUNKS = 120
    }
}
