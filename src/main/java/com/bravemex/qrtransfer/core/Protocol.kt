/*
 * Builds and checks the binary frames. Each frame is a 13-byte big-endian header, then the
 * payload, then a CRC32 of both in the last four bytes. The header holds one byte with the version
 * in the high nibble and the type in the low, then stream id, index and total as unsigned 32-bit
 * values. decodeFrame verifies the CRC before reading any field, then checks the version.
 * decodeManifest parses a manifest payload on its own.
 */
package com.bravemex.qrtransfer.core

import java.nio.ByteBuffer
import java.util.zip.CRC32

/**
 * qrtransfer v1 binary format.
 */
object Protocol {
    const val VERSION = 1
    const val HEADER_SIZE = 13
    const val OVERHEAD = 17      // HEADER_SIZE + 4-byte crc32
    const val TYPE_DATA = 0
    const val TYPE_MANIFEST = 1
    const val TYPE_REPAIR = 2
    const val FLAG_PASSWORD = 1
    const val KEY_BYTES = 32
    const val SALT_BYTES = 16
    const val SHA256_BYTES = 32

    /**
     * Serves both as the upper bound for header fields and as the mask that turns a signed getInt
     * result into its unsigned value.
     */
    const val MAX_U32 = 0xFFFFFFFFL

    /** CRC32 over [data], returned as an unsigned Long in [0, 2^32). */
    fun crc32(data: ByteArray, offset: Int = 0, length: Int = data.size): Long =
        CRC32().apply { update(data, offset, length) }.value

    fun chunkCount(ctLength: Long, chunkSize: Int): Long {
        if (ctLength <= 0 || chunkSize <= 0) throw ProtocolException("lengths must be positive")
        // Ceiling division: a 1000-byte ciphertext in 300-byte chunks gives (1000 + 299) / 300 =
        // 4.
        return (ctLength + chunkSize - 1) / chunkSize
    }

    @Throws(ProtocolException::class)
    fun encodeFrame(type: Int, streamId: Long, index: Long, total: Long, payload: ByteArray): ByteArray {
        if (type !in 0..15) throw ProtocolException("frame type out of range")
        val fields = longArrayOf(streamId, index, total)
        // Each field is written as a 4-byte int, so values outside 0..2^32-1 are refused rather
        // than cut down by toInt.
        if (fields.any { it !in 0..MAX_U32 }) throw ProtocolException("field out of range")
        val out = ByteBuffer.allocate(OVERHEAD + payload.size)   // big-endian by default
        // Version 1 with TYPE_REPAIR gives the byte 0x12.
        out.put(((VERSION shl 4) or type).toByte())
        out.putInt(streamId.toInt()); out.putInt(index.toInt()); out.putInt(total.toInt())
        out.put(payload)
        val bytes = out.array()
        // The CRC covers header and payload only: the first HEADER_SIZE + payload.size bytes
        // already in the backing array.
        out.putInt(crc32(bytes, 0, HEADER_SIZE + payload.size).toInt())
        return out.array()
    }

    @Throws(ProtocolException::class)
    fun decodeFrame(data: ByteArray): Frame {
        if (data.size < OVERHEAD) throw ProtocolException("frame too short")
        val bodyEnd = data.size - 4
        val buf = ByteBuffer.wrap(data)
        if (crc32(data, 0, bodyEnd) != (buf.getInt(bodyEnd).toLong() and MAX_U32)) {
            throw ProtocolException("crc mismatch")
        }
        val vt = data[0].toInt() and 0xFF
        if (vt ushr 4 != VERSION) throw ProtocolException("unsupported version ${vt ushr 4}")
        return Frame(
            version = vt ushr 4,
            type = vt and 0x0F,
            streamId = buf.getInt(1).toLong() and MAX_U32,
            index = buf.getInt(5).toLong() and MAX_U32,
            total = buf.getInt(9).toLong() and MAX_U32,
            payload = data.copyOfRange(HEADER_SIZE, bodyEnd),
        )
    }

    @Throws(ProtocolException::class)
    fun decodeManifest(payload: ByteArray): Manifest {
        val b = ByteBuffer.wrap(payload)
        fun need(n: Int) { if (b.remaining() < n) throw ProtocolException("manifest truncated") }
        fun take(n: Int): ByteArray { need(n); return ByteArray(n).also { b.get(it) } }

        // Seven bytes: flags (1), chunk size (2, unsigned) and ciphertext length (4, unsigned).
        need(7)
        val flags = b.get().toInt() and 0xFF
        val chunkSize = b.getShort().toInt() and 0xFFFF
        val ctLength = b.getInt().toLong() and MAX_U32
        val ctSha256 = take(SHA256_BYTES)
        val key = take(KEY_BYTES)
        // The salt follows the key only when the password flag is set.
        val salt = if (flags and FLAG_PASSWORD != 0) take(SALT_BYTES) else null
        need(2)
        val meta = take(b.getShort().toInt() and 0xFFFF)
        if (b.hasRemaining()) throw ProtocolException("trailing bytes after manifest")
        // Zero lengths leave the chunk count undefined.
        if (chunkSize == 0 || ctLength == 0L) throw ProtocolException("manifest lengths must be positive")
        return Manifest(chunkSize, ctLength, ctSha256, key, meta, salt)
    }
}
