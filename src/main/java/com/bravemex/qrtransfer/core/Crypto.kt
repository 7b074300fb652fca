package com.bravemex.qrtransfer.core

import java.security.GeneralSecurityException
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** AES-256-GCM as the sender seals: 12-byte nonce, then ciphertext, then the 16-byte tag. */
object Crypto {
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128
    val META_AAD = "qrtransfer/meta".toByteArray(Charsets.US_ASCII)
    val DATA_AAD = "qrtransfer/data".toByteArray(Charsets.US_ASCII)

    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    /** Throws if [sealed] was not sealed with [key] and [aad], or was altered since. */
    @Throws(GeneralSecurityException::class)
    fun open(key: ByteArray, sealed: ByteArray, aad: ByteArray): ByteArray {
        if (sealed.size < NONCE_BYTES + TAG_BITS / 8) throw GeneralSecurityException("sealed data too short")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(TAG_BITS, sealed, 0, NONCE_BYTES),
        )
        cipher.updateAAD(aad)
        return cipher.doFinal(sealed, NONCE_BYTES, sealed.size - NONCE_BYTES)
    }
}
