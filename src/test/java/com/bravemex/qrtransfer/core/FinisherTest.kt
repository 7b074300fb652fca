/*
 * Builds receivers from a Sender's manifest and chunks, then checks that Finisher.finish refuses
 * each kind of bad transfer with the ReceiveException reason that fits it.
 */
package com.bravemex.qrtransfer.core

import com.bravemex.qrtransfer.Sender
import com.bravemex.qrtransfer.core.ReceiveException.Reason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FinisherTest {
    private val file = "a file to verify".toByteArray()

    /**
     * Feeds the manifest frame first, built from the sender's stream id and total, with an
     * optional replacement payload, and then the first `chunks` data chunks, so a smaller count
     * leaves the transfer incomplete.
     */
    private fun receiver(sender: Sender, manifest: ByteArray = sender.manifestPayload(), chunks: Int = sender.total.toInt()) =
        Receiver().apply {
            feed(Protocol.encodeFrame(Protocol.TYPE_MANIFEST, sender.streamId, 0, sender.total, manifest))
            for (i in 0 until chunks) feed(sender.chunk(i))
        }

    private fun refused(reason: Reason, r: Receiver) =
        assertEquals(reason, assertThrows(ReceiveException::class.java) { Finisher.finish(r) }.reason)

    /**
     * Metadata always carries v 1 and name "f"; each case adds its own size and sha256 fields.
     */
    private fun meta(body: String) = Sender(file, chunkSize = 16, meta = """{"v":1,"name":"f",$body}""")

    @Test
    fun refusesWithTheReasonThatFits() {
        val sender = Sender(file, chunkSize = 16)
        refused(Reason.INCOMPLETE, receiver(sender, chunks = 1))
        // A 16-byte salt marks the manifest as password-protected, and no password is given here.
        refused(Reason.PASSWORD_REQUIRED, receiver(Sender(file, chunkSize = 16, salt = ByteArray(16))))
        // A 32-byte digest that does not match the ciphertext.
        refused(Reason.TRANSPORT_CORRUPT, receiver(sender, sender.manifestPayload(ByteArray(32))))
        // The key follows flags, chunkSize, ctLength and the digest.
        refused(Reason.WRONG_KEY, receiver(sender, sender.manifestPayload().also { it[39]++ }))
        // Size without sha256 is metadata that TransferMeta refuses.
        refused(Reason.BAD_METADATA, receiver(meta(""""size":1""")))
        refused(Reason.CHECKSUM, receiver(meta(""""size":${file.size},"sha256":"${"ab".repeat(32)}"""")))
        // The right digest with the wrong size is still a checksum failure.
        refused(Reason.CHECKSUM, receiver(meta(""""size":1,"sha256":"${Finisher.hex(Crypto.sha256(file))}"""")))
    }
}
