/*
 * Runs a fixed chain of checks: manifest present and every chunk received, no password,
 * reassembly, metadata decryption and parsing, data decryption, then size and SHA-256 against the
 * metadata. The first check that fails throws a ReceiveException with a reason and a message fit
 * for the screen, keeping the underlying exception as its cause.
 */
package com.bravemex.qrtransfer.core

import com.bravemex.qrtransfer.core.ReceiveException.Reason
import java.io.IOException
import java.security.GeneralSecurityException

/** Turns a complete receiver into the verified file, or says which check refused it. */
object Finisher {
    @Throws(ReceiveException::class, IOException::class)
    fun finish(receiver: Receiver): ReceivedFile {
        val m = receiver.manifest
        if (m == null || !receiver.complete) {
            throw ReceiveException(Reason.INCOMPLETE, "Not every part of the file has arrived.")
        }
        // The app has no password entry, so a protected transfer cannot be opened here.
        if (m.passwordProtected) {
            throw ReceiveException(Reason.PASSWORD_REQUIRED, "This transfer is protected by a password.")
        }
        val ct = try {
            receiver.assemble()
        } catch (e: ProtocolException) {
            throw ReceiveException(Reason.TRANSPORT_CORRUPT, "The received data is damaged.", e)
        }
        val meta = try {
            TransferMeta.parse(Crypto.open(m.key, m.meta, Crypto.META_AAD))
        } catch (e: GeneralSecurityException) {
            throw ReceiveException(Reason.WRONG_KEY, "The file details could not be decrypted.", e)
        } catch (e: JsonException) {
            throw ReceiveException(Reason.BAD_METADATA, "The file details are invalid.", e)
        }
        val data = try {
            Crypto.open(m.key, ct, Crypto.DATA_AAD)
        } catch (e: GeneralSecurityException) {
            throw ReceiveException(Reason.WRONG_KEY, "The file could not be decrypted.", e)
        }
        // The hash is compared as lowercase hex text, the form hex produces and the metadata
        // carries.
        if (data.size.toLong() != meta.size || hex(Crypto.sha256(data)) != meta.sha256) {
            throw ReceiveException(Reason.CHECKSUM, "The file does not match its checksum.")
        }
        return ReceivedFile(meta, data)
    }

    /**
     * Each byte becomes two lowercase hex digits, with negative bytes taken as unsigned, so bytes
     * 0x0f and 0xa0 give "0fa0" and a SHA-256 gives 64 characters.
     */
    internal fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
