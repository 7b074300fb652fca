/*
 * Produces streams the receiver should accept, or that are deliberately wrong. Each Sender draws a
 * random key, seals the file into the ciphertext, and builds a manifest that carries the key and
 * the sealed metadata. frames gives the manifest followed by every chunk, each encoded by
 * Protocol.encodeFrame, and pictures turns frames into numbered QR images. Tests vary the name,
 * stream id, chunk size, metadata and salt to reach the receiver's different paths.
 */
package com.bravemex.qrtransfer

import com.bravemex.qrtransfer.core.Crypto
import com.bravemex.qrtransfer.core.Finisher
import com.bravemex.qrtransfer.core.Protocol
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

/** Makes streams as a sender does, in the wire format that the README states. */
class Sender(
    val file: ByteArray,
    val name: String = "notes.txt",
    val streamId: Long = 7,
    val chunkSize: Int = 64,
    meta: String? = null,
    val salt: ByteArray? = null,
) {
    val key = ByteArray(Protocol.KEY_BYTES).also { SecureRandom().nextBytes(it) }
    val metaJson = meta ?: """{"v":1,"name":"$name","type":"text/plain","size":${file.size},"sha256":"${Finisher.hex(Crypto.sha256(file))}"}"""
    val ciphertext = seal(key, file, Crypto.DATA_AAD)
    /**
     * Counts chunks of the sealed ciphertext, which is 28 bytes longer than the file: a 12-byte
     * nonce and a 16-byte tag.
     */
    val total = Protocol.chunkCount(ciphertext.size.toLong(), chunkSize)

    /**
     * Callers can pass a different hash so that the manifest disagrees with the ciphertext.
     */
    fun manifestPayload(ctSha256: ByteArray = Crypto.sha256(ciphertext)): ByteArray {
        val sealedMeta = seal(key, metaJson.toByteArray(), Crypto.META_AAD)
        // 41 fixed bytes: 1 flag byte, 2 for the chunk size, 4 for the ciphertext length, 32 for
        // the hash and 2 for the sealed-metadata length, with the key, the optional salt and the
        // sealed metadata added on.
        return ByteBuffer.allocate(41 + Protocol.KEY_BYTES + (salt?.size ?: 0) + sealedMeta.size)
            .put((if (salt != null) Protocol.FLAG_PASSWORD else 0).toByte())
            .putShort(chunkSize.toShort()).putInt(ciphertext.size)
            .put(ctSha256).put(key).apply { salt?.let { put(it) } }
            .putShort(sealedMeta.size.toShort()).put(sealedMeta).array()
    }

    fun manifest() = Protocol.encodeFrame(Protocol.TYPE_MANIFEST, streamId, 0, total, manifestPayload())

    /**
     * For example, a 172-byte ciphertext with 64-byte chunks gives a third chunk of bytes 128 to
     * 171, 44 bytes followed by 20 zeros.
     */
    fun chunk(i: Int): ByteArray = Protocol.encodeFrame(
        Protocol.TYPE_DATA, streamId, i.toLong(), total,
        // The last chunk is padded with zeros to chunkSize.
        ciphertext.copyOfRange(i * chunkSize, minOf((i + 1) * chunkSize, ciphertext.size)).copyOf(chunkSize),
    )

    /** The manifest, then every chunk. */
    fun frames() = listOf(manifest()) + (0 until total.toInt()).map(::chunk)

    companion object {
        fun seal(key: ByteArray, plain: ByteArray, aad: ByteArray): ByteArray {
            // The 12-byte nonce and 128-bit tag match what Crypto.open expects; the result is the
            // nonce followed by ciphertext and tag.
            val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            cipher.updateAAD(aad)
            return nonce + cipher.doFinal(plain)
        }

        /** Each frame as a QR picture, named in order, as the sender's screen shows them. */
        fun pictures(dir: File, frames: List<ByteArray>, first: Int = 0): File {
            dir.mkdirs()
            frames.forEachIndexed { i, frame ->
                val text = String(frame, Charsets.ISO_8859_1)
                val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240, mapOf(EncodeHintType.CHARACTER_SET to "ISO-8859-1"))
                val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
                for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
                // Names are zero-padded to three digits, 000.png, 001.png and so on, so name order
                // is frame order; first shifts the numbering.
                ImageIO.write(img, "png", File(dir, "%03d.png".format(first + i)))
            }
            return dir
        }
    }
}
