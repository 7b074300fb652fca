package com.bravemex.qrtransfer.core

import java.io.ByteArrayOutputStream

/**
 * Tolerant recovery of a qrtransfer binary frame from whatever a scan can
 * hand you: the byte buffer ML Kit sometimes exposes, the Latin-1 string it
 * exposes, both together, and damaged copies of either.
 *
 * decodeFrame() verifies a CRC32, so feed it every candidate and keep the
 * first that decodes.
 */
object QrPayload {
    private const val MODE_TERMINATOR = 0
    private const val MODE_BYTE = 4
    private const val MODE_ECI = 7

    fun extractFrame(rawBytes: ByteArray?, rawValue: String?): Frame? {
        for (candidate in candidates(rawBytes, rawValue)) {
            try {
                return Protocol.decodeFrame(candidate)
            } catch (e: ProtocolException) {
                // Wrong candidate (e.g. carries a UTF-8 re-encoding) -- try the next.
            }
        }
        // Null means no candidate passed the CRC and version checks.
        return null
    }

    /** Every plausible byte reconstruction, most likely first. */
    fun candidates(rawBytes: ByteArray?, rawValue: String?): List<ByteArray> {
        // Capacity 5 matches the most candidates the code below can add.
        val out = ArrayList<ByteArray>(5)

        if (rawBytes != null) {
            // The bytes as given come first, since they need no reinterpretation.
            addCandidate(out, rawBytes)
            // rawBytes can be the QR data-codewords with the mode indicators
            // still in place. Parse them under both count-bit widths (the
            // width isn't known here). decodeFrame prunes whatever isn't ours.
            addCandidate(out, parseCodewords(rawBytes, 8))
            addCandidate(out, parseCodewords(rawBytes, 16))
        }

        if (rawValue != null) {
            // ISO-8859-1 keeps each source byte 0-255 -- the byte-mode string
            // payload we want, immune to UTF-8 re-encoding.
            addCandidate(out, rawValue.toByteArray(Charsets.ISO_8859_1))
            // A decoder that hands back UTF-8 text double-encoded every >=0x80
            // byte; undoing that can recover the payload.
            addCandidate(out, undoUtf8(rawValue))
        }

        return out
    }

    private fun addCandidate(out: ArrayList<ByteArray>, bytes: ByteArray?) {
        // Any real frame is at least HEADER_SIZE+4 bytes.
        if (bytes == null || bytes.size < Protocol.OVERHEAD) return
        // Deduplicated by content so identical reconstructions are not decoded twice.
        if (out.none { it.contentEquals(bytes) }) out.add(bytes)
    }

    /**
     * Undo the mode indicators of a QR data-codeword chunk, returning the
     * concatenated byte-mode data. Returns null if the chunk holds any other
     * mode, is truncated, or yields no bytes.
     */
    internal fun parseCodewords(codewords: ByteArray, countBits: Int): ByteArray? {
        val r = BitReader(codewords)
        val out = ByteArrayOutputStream(codewords.size)
        // Fewer than 4 bits left can only be padding, so parsing stops there.
        while (r.remaining >= 4) {
            when (r.read(4)) {
                MODE_TERMINATOR -> break
                MODE_ECI -> {                                   // r.read(8) is the designator
                    // Only one-byte designators (high bit clear) are accepted. The ECI value is
                    // discarded and the following bytes are kept raw.
                    if (r.remaining < 8 || r.read(8) and 0x80 != 0) return null
                }
                MODE_BYTE -> {
                    if (r.remaining < countBits) return null
                    val count = r.read(countBits)
                    // count is at most 65535 with 16 count bits, so count * 8 cannot overflow an
                    // Int.
                    if (r.remaining < count * 8) return null
                    for (i in 0 until count) out.write(r.read(8))
                }
                else -> return null                             // other modes (numeric/alnum/kanji)
            }
        }
        // An empty result becomes null so it never becomes a candidate.
        return if (out.size() > 0) out.toByteArray() else null
    }

    private class BitReader(private val data: ByteArray) {
        private var pos = 0   // bit offset
        val remaining: Int get() = data.size * 8 - pos

        /**
         * Reads most-significant bit first. Callers must check [remaining] beforehand, because
         * reading past the end indexes outside [data].
         */
        fun read(bits: Int): Int {
            var v = 0
            repeat(bits) {
                val byte = data[pos ushr 3].toInt()
                val bit = (byte ushr (7 - (pos and 7))) and 1
                v = (v shl 1) or bit
                pos++
            }
            return v
        }
    }

    /**
     * The reverse of a wrong UTF-8 decode: if [s] re-decodes as clean UTF-8
     * and each char is <= 0xFF after the re-decoding, undo that layer. Returns
     * null otherwise -- then the identity candidate is correct as-is.
     */
    private fun undoUtf8(s: String): ByteArray? {
        // A char above 0xFF cannot have come from a Latin-1 view of bytes, so there is no layer to
        // undo.
        if (s.any { it.code > 0xFF }) return null
        val bytes = s.toByteArray(Charsets.ISO_8859_1)
        val decoded = String(bytes, Charsets.UTF_8)
        // U+FFFD marks malformed UTF-8. For example, the bytes C3 A9 seen as "Ã©" re-decode to 'é'
        // (0xE9), which yields the single byte E9.
        val clean = decoded.all { it.code <= 0xFF } && '\uFFFD' !in decoded
        return if (clean) decoded.toByteArray(Charsets.ISO_8859_1) else null
    }
}
