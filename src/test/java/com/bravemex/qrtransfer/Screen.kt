package com.bravemex.qrtransfer

import android.Manifest
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.MediaStoreProvider
import java.io.File
import java.time.Duration

/** MainActivity under Robolectric as a user meets it, the main looper running in real time. */
class Screen(frames: File?, granted: Boolean = true) {
    val store: MediaStoreProvider =
        Robolectric.buildContentProvider(MediaStoreProvider::class.java).create(MediaStore.AUTHORITY).get()
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity

    init {
        if (frames != null) System.setProperty(ProcessCameraProvider.FOLDER, frames.path)
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity = controller.setup().get()
    }

    /** The visible texts, top to bottom. */
    fun now(): String = listOf(R.id.title, R.id.detail, R.id.stats, R.id.primary, R.id.secondary, R.id.tertiary)
        .map { activity.requireViewById<TextView>(it) }.filter { it.visibility == View.VISIBLE && it.text.isNotEmpty() }
        .joinToString(" | ") { it.text }

    fun string(id: Int, vararg args: Any): String = activity.getString(id, *args)

    /** A screen as [now] shows it, from string ids and plain texts. */
    fun texts(vararg parts: Any) = parts.joinToString(" | ") { if (it is Int) string(it) else it.toString() }

    fun click(id: Int) = activity.requireViewById<View>(id).performClick()

    /** Runs until [until] holds for the screen, and returns each screen seen on the way. */
    fun run(seconds: Int = 60, onChange: (String) -> Unit = {}, until: (String) -> Boolean): List<String> {
        val seen = ArrayList<String>()
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val screen = now()
            if (seen.lastOrNull() != screen) seen.add(screen).also { onChange(screen) }
            if (until(screen)) return seen
            Thread.sleep(2)
        }
        throw AssertionError("time limit reached on: ${seen.lastOrNull()}")
    }

    /** Runs until the done or failed screen. */
    fun finish(seconds: Int = 60, onChange: (String) -> Unit = {}) = run(seconds, onChange) {
        it.startsWith(string(R.string.done_title)) || it.startsWith(string(R.string.failed_title))
    }
}
