package com.bravemex.qrtransfer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: MainActivity with the camera allowed, showing the QR pictures of -Dframes=DIR.
 * Prints each screen until done or failed (or -Dseconds), then the saved file's path.
 * Not a test: run it with mvn test -Dtest=Start -Dframes=DIR.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val screen = Screen(File(System.getProperty("frames") ?: error("give -Dframes=DIR")))
        screen.finish(System.getProperty("seconds")?.toInt() ?: 300) { println(it) }
        if (!screen.now().startsWith(screen.string(R.string.done_title))) return
        screen.click(R.id.primary)
        println("Saved: " + screen.store.fileOf(shadowOf(screen.activity).nextStartedActivity.data!!)!!.absolutePath)
    }
}
