package com.bravemex.qrtransfer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.TextView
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
    private val file = "Minutes of the meeting, kept as they were said.\n".repeat(3).toByteArray()
    private lateinit var screen: Screen

    @After
    fun close() {
        screen.controller.pause().stop().destroy()
    }

    private fun pictures(name: String, vararg senders: Pair<Sender, List<ByteArray>>): File {
        val dir = File("target/qr/$name").apply { deleteRecursively() }
        var n = 0
        for ((_, frames) in senders) Sender.pictures(dir, frames, n).also { n += frames.size }
        return dir
    }

    private fun waiting() = with(screen) {
        string(R.string.scan_title) + " | " + string(R.string.scan_hint) + " | " +
            string(R.string.waiting_first) + " | " + string(R.string.restart)
    }

    private fun progress(received: Int, total: Long) = screen.string(R.string.chunks_progress, received, total)

    @Test
    fun cameraPermissionAskedThenSettingsThenScanning() {
        screen = Screen(null, granted = false)
        with(screen) {
            assertEquals(string(R.string.permission_title) + " | " + string(R.string.permission_detail) + " | " +
                string(R.string.allow_camera), now())
            click(R.id.primary)
            assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
            activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
            click(R.id.primary)
            val settings = shadowOf(activity).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
            assertEquals("package:${activity.packageName}", settings.dataString)
            activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
            assertEquals(waiting(), now())
        }
    }

    @Test
    fun receivesSavesOpensAndShares() {
        val sender = Sender(file)
        screen = Screen(pictures("transfer", sender to sender.frames()))
        with(screen) {
            assertEquals(string(R.string.done_title) + " | " + string(R.string.done_detail, "notes.txt", "144 B") + " | " +
                string(R.string.open) + " | " + string(R.string.share) + " | " + string(R.string.receive_another), finish().last())
            click(R.id.primary)
            val open = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to "text/plain", open.action to open.type)
            assertArrayEquals(file, store.fileOf(open.data!!)!!.readBytes())
            assertTrue(store.fileOf(open.data!!)!!.path.endsWith("Download/QR Transfer/notes.txt"))
            click(R.id.secondary)
            val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND to open.data, share.action to share.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java))
            shadowOf(activity.application).checkActivities(true)
            click(R.id.primary)
            assertEquals(string(R.string.no_app_to_open), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun showsProgressAndRestartDropsWhatWasReceived() {
        val sender = Sender(file, chunkSize = 32)
        // The last chunk never shows, so the transfer stays open.
        screen = Screen(pictures("restart", sender to sender.frames().dropLast(1)))
        with(screen) {
            val full = string(R.string.receiving, "notes.txt") + " | " + string(R.string.manifest_ok) + "\n" + progress(sender.total.toInt() - 1, sender.total)
            val eta = "\n" + string(R.string.eta, "").substringBefore(' ')
            assertTrue(run { it.startsWith(full) && eta in it }.last().endsWith(string(R.string.restart)))
            click(R.id.primary)
            assertEquals(waiting(), now())
            val seen = run { progress(sender.total.toInt() - 1, sender.total) in it }
            assertTrue(seen.any { progress(1, sender.total) in it })
        }
    }

    @Test
    fun newStreamReplacesTheOldOne() {
        val old = Sender(file)
        val new = Sender(file + file, streamId = 8)
        // The new stream's manifest never shows, so its name stays unknown.
        screen = Screen(pictures("new-stream", old to old.frames().take(3), new to listOf(new.chunk(0))))
        with(screen) {
            val unknown = string(R.string.receiving_unknown) + " | " + string(R.string.manifest_wait) + "\n" + progress(1, new.total)
            run { it.startsWith(unknown) && ShadowToast.getTextOfLatestToast() == string(R.string.new_stream) }
        }
    }

    @Test
    fun failedTransferShowsTheReasonThenTriesAgain() {
        val sender = Sender(file, meta = """{"v":1,"name":"notes.txt","size":${file.size},"sha256":"${"0".repeat(64)}"}""")
        screen = Screen(pictures("failed", sender to sender.frames()))
        with(screen) {
            assertEquals(string(R.string.failed_title) + " | The file does not match its checksum. | " + string(R.string.try_again),
                finish().last())
            assertEquals(activity.getColor(R.color.danger), activity.requireViewById<TextView>(R.id.detail).currentTextColor)
            click(R.id.primary)
            assertEquals(waiting(), now())
        }
    }

    @Test
    fun receiveAnotherStartsAfresh() {
        val sender = Sender(file)
        screen = Screen(pictures("another", sender to sender.frames()))
        with(screen) {
            finish()
            click(R.id.tertiary)
            assertEquals(waiting(), now())
            assertTrue(finish().last().startsWith(string(R.string.done_title)))
        }
    }
}
