package com.bravemex.qrtransfer.core

/** The stream's manifest: how to cut, check and open the ciphertext. */
class Manifest(
    val chunkSize: Int,
    val ctLength: Long,
    val ctSha256: ByteArray,
    val key: ByteArray,
    /** The sealed metadata JSON. */
    val meta: ByteArray,
    /** Present only when the sender set a password. */
    val salt: ByteArray?,
) {
    val total: Long get() = Protocol.chunkCount(ctLength, chunkSize)
    val passwordProtected: Boolean get() = salt != null
}
