/*
 * Round-trips frames and manifests through Protocol and checks the exact message of each
 * ProtocolException raised for damaged or out-of-range input.
 */
package com.bravemex.qrtransfer.core

import com.bravemex.qrtransfer.Sender
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ProtocolTest {
    private fun refused(message: String, block: () -> Unit) =
        assertEquals(message, assertThrows(ProtocolException::class.java, block).message)

    @Test
    fun framesKeepUnsignedFieldsAndRefuseDamage() {
        // MAX_U32 as the stream id shows that a full unsigned 32-bit field survives decoding.
        val bytes = Protocol.encodeFrame(Protocol.TYPE_MANIFEST, Protocol.MAX_U32, 3, 4, byteArrayOf(9))
        val f = Protocol.decodeFrame(bytes)
        assertEquals(listOf<Any>(1, 1, Protocol.MAX_U32, 3L, 4L), listOf(f.version, f.type, f.streamId, f.index, f.total))
        assertArrayEquals(byteArrayOf(9), f.payload)
        refused("frame too short") { Protocol.decodeFrame(bytes.copyOf(16)) }
        // The CRC is checked before the fields it covers, so a changed byte is reported as a CRC
        // mismatch.
        refused("crc mismatch") { Protocol.decodeFrame(bytes.copyOf().also { it[5]++ }) }
        // The version sits in the first byte's high nibble and the type in its low one, so 0x21 is
        // version 2 with type 1.
        val v2 = bytes.copyOf().also { it[0] = 0x21 }
        // The CRC is recomputed over all but the last 4 bytes and written big-endian, so decoding
        // gets past the CRC to the version check.
        val crc = Protocol.crc32(v2, 0, v2.size - 4)
        for (i in 0..3) v2[v2.size - 4 + i] = (crc shr (24 - 8 * i)).toByte()
        refused("unsupported version 2") { Protocol.decodeFrame(v2) }
        // 16 is one past what the 4-bit type nibble can hold.
        refused("frame type out of range") { Protocol.encodeFrame(16, 1, 0, 1, byteArrayOf()) }
        refused("field out of range") { Protocol.encodeFrame(0, Protocol.MAX_U32 + 1, 0, 1, byteArrayOf()) }
    }

    @Test
    fun manifestsReadTheirSaltAndRefuseBadLengths() {
        // A 100-byte file gives chunk size 64, 128 ciphertext bytes, and 2 chunks.
        val plain = Protocol.decodeManifest(Sender(ByteArray(100)).manifestPayload())
        assertEquals(listOf<Any>(64, 128L, 2L, false), listOf(plain.chunkSize, plain.ctLength, plain.total, plain.passwordProtected))
        val salted = Protocol.decodeManifest(Sender(ByteArray(100), salt = ByteArray(16) { 1 }).manifestPayload())
        assertArrayEquals(ByteArray(16) { 1 }, salted.salt)
        assertNull(plain.salt)
        val payload = Sender(ByteArray(100)).manifestPayload()
        refused("manifest truncated") { Protocol.decodeManifest(payload.copyOf(payload.size - 1)) }
        refused("trailing bytes after manifest") { Protocol.decodeManifest(payload + 0) }
        // Zeroing bytes 1 and 2 makes a length field zero.
        refused("manifest lengths must be positive") { Protocol.decodeManifest(payload.copyOf().also { it[1] = 0; it[2] = 0 }) }
    }
}
