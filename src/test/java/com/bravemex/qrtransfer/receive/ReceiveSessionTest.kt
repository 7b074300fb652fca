/*
 * Runs ReceiveSession against a MediaStoreProvider registered for MediaStore's authority, feeds it
 * frames in a disordered stream, and checks both the progress it reports and the bytes it saves.
 */
package com.bravemex.qrtransfer.receive

import android.os.Looper
import android.provider.MediaStore
import com.bravemex.qrtransfer.Sender
import com.bravemex.qrtransfer.core.Protocol
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.MediaStoreProvider

@RunWith(RobolectricTestRunner::class)
class ReceiveSessionTest {
    @Test
    fun savesAFileFedOutOfOrderWithRepeatsJunkAndTheManifestLast() {
        val sender = Sender(ByteArray(300) { it.toByte() })
        val store = Robolectric.buildContentProvider(MediaStoreProvider::class.java).create(MediaStore.AUTHORITY).get()
        val seen = ArrayList<Progress>()
        // The executor runs work inline, and each progress report is recorded.
        val session = ReceiveSession(RuntimeEnvironment.getApplication(), { it.run() }, { seen.add(it) })
        val chunks = (0 until sender.total.toInt()).map(sender::chunk)
        // A total one more than the stream's makes this frame a reject.
        val junk = Protocol.encodeFrame(Protocol.TYPE_DATA, sender.streamId, 0, sender.total + 1, ByteArray(64))
        // Chunks arrive in reverse order, then a repeat of chunk 0, the reject, and the manifest
        // last.
        for (bytes in chunks.reversed() + chunks[0] + junk + sender.manifest()) session.onFrame(Protocol.decodeFrame(bytes))
        var outcome: Outcome? = null
        session.finish { outcome = it }
        // Idling the main looper lets work posted to it run before the outcome is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false, null), listOf(seen.first().hasManifest, seen.first().fileName))
        // The repeat of chunk 0 is counted as the one duplicate.
        assertEquals(listOf<Any>(true, "notes.txt", 1), seen.last().let { listOf(it.complete, it.fileName!!, it.duplicates) })
        // The saved bytes are read back from the file behind the returned URI.
        assertArrayEquals(sender.file, store.fileOf((outcome as Outcome.Saved).uri)!!.readBytes())
    }
}
