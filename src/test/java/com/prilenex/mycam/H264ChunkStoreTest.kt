package com.prilenex.mycam

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class H264ChunkStoreTest {
    private val store = H264ChunkStore()

    private fun publish(sequence: Long, isConfig: Boolean = false) =
        store.publish(H264ChunkStore.Chunk(ByteArray(1), 0L, sequence, 0L), isConfig)

    private fun H264ChunkStore.Subscription.next(): Long? = takeWithin(300)?.sequence

    @Test
    fun everySubscriptionGetsEveryChunkInOrder() {
        val first = store.openSubscription()
        val second = store.openSubscription()
        (0L..2L).forEach { publish(it) }
        assertEquals(listOf(0L, 1L, 2L), List(3) { first.next() })
        assertEquals(listOf(0L, 1L, 2L), List(3) { second.next() })
    }

    @Test
    fun lateSubscriptionGetsTheLatestConfigFirst() {
        publish(10, isConfig = true)
        publish(11, isConfig = true)
        publish(0)
        val late = store.openSubscription()
        publish(1)
        assertEquals(listOf(11L, 1L), List(2) { late.next() })
    }

    @Test
    fun stalledSubscriptionLosesItsOldestChunks() {
        val stalled = store.openSubscription()
        val total = H264ChunkStore.MAX_PENDING_CHUNKS + 5L
        (0 until total).forEach { publish(it) }
        assertEquals(5L, stalled.next())
        repeat(H264ChunkStore.MAX_PENDING_CHUNKS - 2) { stalled.next() }
        assertEquals(total - 1, stalled.next())
    }

    @Test
    fun closedSubscriptionGetsNothingMore() {
        val subscription = store.openSubscription()
        store.closeSubscription(subscription)
        publish(0)
        assertNull(subscription.next())
    }
}
