/*
 * Feeds a Receiver both hand-built frames and Sender frames, and checks the Event each feed
 * returns, its counters and missing list, how a new stream replaces the old one, the size limit,
 * and the digest check made at assemble.
 */
package com.bravemex.qrtransfer.core

import com.bravemex.qrtransfer.Sender
import com.bravemex.qrtransfer.core.Receiver.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ReceiverTest {
    /**
     * This sender's stream has 4 chunks, since index 4 is out of range below and chunks 1 to 3 are
     * missing.
     */
    private val sender = Sender(ByteArray(200) { it.toByte() })

    private fun frame(type: Int, index: Long, total: Long, payload: ByteArray, stream: Long = sender.streamId) =
        Protocol.encodeFrame(type, stream, index, total, payload)

    @Test
    fun refusesFramesThatBreakTheStreamsRules() {
        val r = Receiver()
        val chunk = ByteArray(sender.chunkSize)
        assertEquals(Event.REJECTED, r.feed(byteArrayOf(1, 2, 3)))
        // A repair frame is ignored rather than counted as rejected.
        assertEquals(Event.IGNORED, r.feed(frame(Protocol.TYPE_REPAIR, 0, 4, chunk)))
        assertEquals(Event.REJECTED, r.feed(frame(Protocol.TYPE_DATA, 4, 4, chunk)))
        // The first chunk on an empty receiver reports NEW_CHUNK, not NEW_STREAM.
        assertEquals(Event.NEW_CHUNK, r.feed(sender.chunk(0)))
        // A total of 5 disagrees with the stream's 4.
        assertEquals(Event.REJECTED, r.feed(frame(Protocol.TYPE_DATA, 1, 5, chunk)))
        assertEquals(Event.REJECTED, r.feed(frame(Protocol.TYPE_DATA, 1, 4, chunk.copyOf(10))))
        // A manifest whose chunk size of 60 disagrees with the stream's.
        assertEquals(Event.REJECTED, r.feed(Sender(ByteArray(200), chunkSize = 60).manifest()))
        // Five rejections came from the garbage bytes, the out-of-range index, the wrong total,
        // the short payload and the mismatched manifest; the ignored repair frame is not counted.
        assertEquals(listOf(1, 5, listOf(1, 2, 3)), listOf(r.received, r.rejected, r.missing()))
        assertEquals("transfer incomplete", assertThrows(ProtocolException::class.java) { r.assemble() }.message)
    }

    @Test
    fun anotherStreamReplacesTheOld() {
        val r = Receiver()
        r.feed(sender.chunk(0))
        // Stream 99 resets the state: total 2, one chunk received, and a chunk size of 10 taken
        // from the payload's length.
        assertEquals(Event.NEW_STREAM, r.feed(frame(Protocol.TYPE_DATA, 0, 2, ByteArray(10), stream = 99)))
        assertEquals(listOf<Any>(99L, 2, 1, 10), listOf(r.streamId, r.total, r.received, r.chunkSize))
    }

    @Test
    fun refusesStreamsOverTheLimitAndCiphertextOffItsDigest() {
        // A 255-byte limit is below this stream's size, so even its first chunk is refused.
        assertEquals(Event.REJECTED, Receiver(maxBytes = 255).feed(sender.chunk(0)))
        val r = Receiver()
        // Every frame but the first is fed, and then a manifest with a digest that does not match.
        sender.frames().drop(1).forEach { r.feed(it) }
        r.feed(Protocol.encodeFrame(Protocol.TYPE_MANIFEST, sender.streamId, 0, sender.total, sender.manifestPayload(ByteArray(32))))
        assertEquals("ciphertext digest mismatch", assertThrows(ProtocolException::class.java) { r.assemble() }.message)
    }
}
