package com.bravemex.qrtransfer.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The forms a scanner hands a frame over in, each of which must give the frame back. */
class QrPayloadTest {
    private val frame = Protocol.encodeFrame(Protocol.TYPE_DATA, 1, 0, 1, ByteArray(40) { (it * 7 + 0x80).toByte() })

    /** QR data codewords: optional ECI, byte mode with a [countBits] count, terminator, padding. */
    private fun codewords(countBits: Int, eci: Boolean = false): ByteArray {
        val bits = StringBuilder()
        fun put(value: Int, n: Int) = bits.append(Integer.toBinaryString(value).padStart(n, '0'))
        if (eci) put(0x71A, 12)
        put(4, 4); put(frame.size, countBits)
        for (b in frame) put(b.toInt() and 0xFF, 8)
        put(0, 4)
        while (bits.length % 8 != 0) bits.append('0')
        return bits.chunked(8).map { it.toInt(2).toByte() }.toByteArray() + 0xEC.toByte() + 0x11
    }

    private fun recovers(rawBytes: ByteArray?, rawValue: String?) =
        assertArrayEquals(frame, QrPayload.extractFrame(rawBytes, rawValue)!!.let {
            Protocol.encodeFrame(it.type, it.streamId, it.index, it.total, it.payload)
        })

    @Test
    fun recoversTheFrameFromEachForm() {
        val latin1 = String(frame, Charsets.ISO_8859_1)
        recovers(codewords(8), null)
        recovers(codewords(16), null)
        recovers(codewords(8, eci = true), null)
        recovers(null, latin1)
        recovers(null, String(latin1.toByteArray(Charsets.UTF_8), Charsets.ISO_8859_1))
        // Damaged bytes are passed over for the text beside them.
        recovers(codewords(8).also { it[9]++ }, latin1)
    }

    @Test
    fun givesNullWhenNoFormHoldsAFrame() {
        assertNull(QrPayload.extractFrame("hello, not a frame at all".toByteArray(), "hello, not a frame at all"))
        assertNull(QrPayload.extractFrame(codewords(8).copyOf(20), null))
    }
}
