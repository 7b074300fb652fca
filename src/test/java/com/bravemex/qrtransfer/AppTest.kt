/*
 * Each test writes QR pictures with Sender into target/qr/<name>, builds a Screen over them,
 * drives MainActivity by clicks and by Screen.run or finish, and compares the visible texts,
 * joined with " | ", against texts built from the app's strings. show records the screen so that
 * close can pause, stop and destroy the activity after every test. Between them, the tests cover
 * the permission flow, a successful save with Open and Share, progress with Restart, a new stream
 * replacing the old one, a failed check, and receiving a second file.
 */
package com.bravemex.qrtransfer

import android.Manifest.permission.CAMERA
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.TextView
import com.bravemex.qrtransfer.core.Protocol
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** One test a job, through MainActivity with the camera stand-in showing QR pictures. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * 48 characters repeated 3 times gives 144 bytes, the "144 B" expected on the done screen.
     */
    private val file = "Minutes of the meeting, kept as they were said.\n".repeat(3).toByteArray()
    private lateinit var screen: Screen

    @After
    fun close() {
        screen.controller.pause().stop().destroy()
    }

    private fun show(name: String, frames: List<ByteArray>) =
        Screen(Sender.pictures(File("target/qr/$name").apply { deleteRecursively() }, frames)).also { screen = it }

    /**
     * The waiting screen: scan title, hint, the waiting-for-first-frame stats line and the Restart
     * button.
     */
    private fun waiting() = screen.texts(R.string.scan_title, R.string.scan_hint, R.string.waiting_first, R.string.restart)

    private fun progress(received: Int, total: Long) = screen.string(R.string.chunks_progress, received, total)

    @Test
    fun cameraPermissionAskedThenSettingsThenScanning() = with(Screen(null, granted = false).also { screen = it }) {
        assertEquals(texts(R.string.permission_title, R.string.permission_detail, R.string.allow_camera), now())
        click(R.id.primary)
        assertArrayEquals(arrayOf(CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // A denial makes the primary button open the app's details settings, addressed as
        // "package:" plus the package name.
        activity.onRequestPermissionsResult(1, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        click(R.id.primary)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:${activity.packageName}", settings.action to settings.dataString)
        // A grant starts the camera, which shows the waiting screen.
        activity.onRequestPermissionsResult(1, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(waiting(), now())
    }

    @Test
    fun receivesSavesOpensAndShares() = with(show("transfer", Sender(file).frames())) {
        val done = texts(R.string.done_title, string(R.string.done_detail, "notes.txt", "144 B"), R.string.open, R.string.share, R.string.receive_another)
        assertEquals(done, finish().last())
        click(R.id.primary)
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "text/plain", open.action to open.type)
        // The stub provider maps the content URI back to the file it stands for on disk.
        val saved = store.fileOf(open.data!!)!!
        assertTrue(saved.path.endsWith("Download/QR Transfer/notes.txt"))
        assertArrayEquals(file, saved.readBytes())
        click(R.id.secondary)
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to open.data, share.action to share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // From here, starting an activity that nothing resolves throws ActivityNotFoundException,
        // so a second tap on Open must show the no-app toast.
        shadowOf(activity.application).checkActivities(true)
        click(R.id.primary)
        assertEquals(string(R.string.no_app_to_open), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun showsProgressAndRestartDropsWhatWasReceived() {
        // With 32-byte chunks, the 172-byte ciphertext (12-byte nonce, 144 bytes, 16-byte tag) is
        // split into several chunks, leaving room to show partial progress.
        val sender = Sender(file, chunkSize = 32)
        val most = sender.total.toInt() - 1
        // The last chunk never shows, so the transfer stays open.
        with(show("restart", sender.frames().dropLast(1))) {
            val shown = string(R.string.receiving, "notes.txt") + " | " + string(R.string.manifest_ok) + "\n" + progress(most, sender.total)
            // Only the ETA label's first word is checked, since the time it shows varies.
            val eta = "\n" + string(R.string.eta, "").substringBefore(' ')
            assertTrue(run { it.startsWith(shown) && eta in it }.last().endsWith(string(R.string.restart)))
            click(R.id.primary)
            assertEquals(waiting(), now())
            // After Restart, counting must start again at 1 of total before climbing back to all
            // but one.
            assertTrue(run { progress(most, sender.total) in it }.any { progress(1, sender.total) in it })
        }
    }

    @Test
    fun newStreamReplacesTheOldOne() {
        val new = Sender(file + file, streamId = 8)
        // The new stream's manifest never shows, so its name stays unknown. A stream too large to
        // take (over 256 MiB) still ends the old one.
        val tooLarge = Protocol.encodeFrame(Protocol.TYPE_DATA, 9, 0, 5_000_000, ByteArray(64))
        // The old stream's manifest and first two chunks, then the oversized frame, then the first
        // chunk of stream 8.
        with(show("new-stream", Sender(file).frames().take(3) + tooLarge + new.chunk(0))) {
            val unknown = string(R.string.receiving_unknown) + " | " + string(R.string.manifest_wait) + "\n" + progress(1, new.total)
            run { it.startsWith(unknown) && ShadowToast.getTextOfLatestToast() == string(R.string.new_stream) }
        }
    }

    @Test
    fun failedTransferShowsTheReasonThenTriesAgain() {
        // The size is right but the hash is not the file's, so only the final checksum check
        // fails.
        val meta = """{"v":1,"name":"notes.txt","size":${file.size},"sha256":"${"0".repeat(64)}"}"""
        with(show("failed", Sender(file, meta = meta).frames())) {
            assertEquals(texts(R.string.failed_title, "The file does not match its checksum.", R.string.try_again), finish().last())
            // The failure message is drawn in the danger colour.
            assertEquals(activity.getColor(R.color.danger), activity.requireViewById<TextView>(R.id.detail).currentTextColor)
            click(R.id.primary)
            assertEquals(waiting(), now())
        }
    }

    @Test
    fun receiveAnotherStartsAfresh() = with(show("another", Sender(file).frames())) {
        finish()
        click(R.id.tertiary)
        assertEquals(waiting(), now())
        assertTrue(finish().last().startsWith(string(R.string.done_title)))
    }
}
