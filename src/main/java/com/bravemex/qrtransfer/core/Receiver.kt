package com.bravemex.qrtransfer.core

import java.io.IOException
import java.util.BitSet

/**
 * Collects QR chunks in any order, with duplicates, without losing what it
 * already has.
 * - the CRC check (decodeFrame) lives INSIDE [feed]: junk frames are
 *   rejected here, never counted as received;
 * - the manifest may arrive AFTER some data chunks;
 * - [assemble] refuses ciphertext that doesn't match the manifest's digest.
 */
class Receiver(
    private val store: ChunkStore = MemoryChunkStore(),
    /**
     * Ceiling on the total * chunkSize storage a stream may claim, and on the
     * assembled ciphertext length.
     */
    private val maxBytes: Long = DEFAULT_MAX_BYTES,
) {
    enum class Event { NEW_CHUNK, MANIFEST, DUPLICATE, REJECTED, IGNORED, NEW_STREAM }

    companion object {
        /** 256 MiB. */
        const val DEFAULT_MAX_BYTES = 256L * 1024 * 1024
    }

    /**
     * Stays null until begin() fixes the stream from its first accepted frame.
     */
    var streamId: Long? = null; private set
    var total: Int = 0; private set
    var chunkSize: Int = 0; private set
    var manifest: Manifest? = null; private set
    private var have = BitSet()           // chunk indexes we hold
    var received: Int = 0; private set    // distinct chunks held
    var duplicates: Int = 0; private set
    var rejected: Int = 0; private set

    /**
     * The total > 0 check keeps a fresh receiver, where 0 == 0, from counting as complete.
     */
    val complete: Boolean get() = manifest != null && total > 0 && received == total
    fun has(index: Int): Boolean = have.get(index)
    /**
     * Returns a copy, so callers cannot alter the set of held chunks.
     */
    fun receivedSet(): BitSet = have.clone() as BitSet
    fun missing(limit: Int = Int.MAX_VALUE): List<Int> {
        val out = ArrayList<Int>()
        var i = have.nextClearBit(0)
        // Bounded by total because nextClearBit keeps returning indexes past the end. With total 0
        // the result is empty.
        while (i < total && out.size < limit) { out.add(i); i = have.nextClearBit(i + 1) }
        return out
    }

    fun reset() {
        streamId = null; total = 0; chunkSize = 0; manifest = null
        received = 0; duplicates = 0; rejected = 0
        have = BitSet()
    }

    fun feed(data: ByteArray): Event {
        val frame = try {
            Protocol.decodeFrame(data)
        } catch (e: ProtocolException) {
            rejected++
            return Event.REJECTED
        }
        return feed(frame)
    }

    fun feed(frame: Frame): Event {
        // Other types, such as repair frames, are ignored rather than counted as rejected.
        if (frame.type != Protocol.TYPE_DATA && frame.type != Protocol.TYPE_MANIFEST) return Event.IGNORED
        var stream: Event? = null
        // A frame from another stream discards everything held so far, even if that frame is then
        // rejected.
        if (streamId != null && frame.streamId != streamId) {
            reset()
            stream = Event.NEW_STREAM
        }
        // total must fit an Int for BitSet indexing, and once fixed every frame must agree with
        // it.
        if (frame.total <= 0L || frame.total > Int.MAX_VALUE ||
            (total != 0 && frame.total != total.toLong())
        ) {
            rejected++
            return stream ?: Event.REJECTED
        }
        val result = if (frame.type == Protocol.TYPE_MANIFEST) acceptManifest(frame)
        else acceptData(frame)
        // NEW_STREAM replaces the accept result, a rejection included, as the old stream is gone
        // either way.
        return stream ?: result
    }

    private fun acceptManifest(frame: Frame): Event {
        // The first manifest wins. Later copies count as duplicates without being decoded.
        if (manifest != null) {
            duplicates++
            return Event.DUPLICATE
        }
        val m = try {
            Protocol.decodeManifest(frame.payload)
        } catch (e: ProtocolException) {
            rejected++
            return Event.REJECTED
        }
        // If data chunks arrived first, their chunk size must match the manifest's.
        if (m.total != frame.total || (chunkSize != 0 && m.chunkSize != chunkSize)) {
            rejected++
            return Event.REJECTED
        }
        if (!begin(frame, m.chunkSize)) return Event.REJECTED
        manifest = m
        return Event.MANIFEST
    }

    private fun acceptData(frame: Frame): Event {
        val payloadLength = frame.payload.size
        // Every data payload must be exactly chunkSize long, the last one included. The real
        // length comes from the manifest's ctLength.
        if (frame.index >= frame.total || payloadLength == 0 ||
            (chunkSize != 0 && payloadLength != chunkSize)
        ) {
            rejected++
            return Event.REJECTED
        }
        if (!begin(frame, payloadLength)) return Event.REJECTED
        val index = frame.index.toInt()
        if (have.get(index)) {
            duplicates++
            return Event.DUPLICATE
        }
        store.write(index, frame.payload)
        have.set(index)
        received++
        return Event.NEW_CHUNK
    }

    private fun begin(frame: Frame, chunkSize: Int): Boolean {
        if (total != 0) return true
        // Long arithmetic, so no overflow. For example, 4096 chunks of 65536 bytes is exactly 256
        // MiB, which passes the default limit.
        if (frame.total * chunkSize > maxBytes) {
            rejected++
            return false
        }
        // The first accepted frame fixes streamId, total and chunkSize until reset().
        streamId = frame.streamId
        total = frame.total.toInt()
        this.chunkSize = chunkSize
        store.reset(total, chunkSize)
        return true
    }

    /**
     * Read back the ciphertext and verify it against the digest the manifest
     * claims.
     */
    @Throws(ProtocolException::class, IOException::class)
    fun assemble(): ByteArray {
        val m = manifest
        if (m == null || !complete) throw ProtocolException("transfer incomplete")
        // Bounding ctLength by maxBytes before toInt() keeps the read size within limits.
        if (m.ctLength > maxBytes) throw ProtocolException("transfer too large")
        val ct = store.read(m.ctLength.toInt())
        if (!Crypto.sha256(ct).contentEquals(m.ctSha256)) throw ProtocolException("ciphertext digest mismatch")
        return ct
    }
}
