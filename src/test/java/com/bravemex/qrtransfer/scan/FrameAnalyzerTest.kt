/*
 * Writes two QR pictures, one holding a frame and one plain text, and points ProcessCameraProvider
 * at their folder through the FOLDER property. It then binds an ImageAnalysis running
 * FrameAnalyzer and starts the test's own lifecycle, so pictures loop into the analyzer. Finally
 * it checks that the frame's payload arrives on the executor's thread and that the other picture
 * reports as unreadable.
 */
package com.bravemex.qrtransfer.scan

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.bravemex.qrtransfer.Sender
import com.bravemex.qrtransfer.core.Protocol
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Camera pictures through the real scanner path: a frame's QR gives the frame, another QR is unreadable. */
@RunWith(RobolectricTestRunner::class)
class FrameAnalyzerTest : LifecycleOwner {
    /**
     * The test is its own LifecycleOwner, so it can start and destroy the camera binding itself.
     */
    override val lifecycle = LifecycleRegistry(this)

    @Test
    fun picturesBecomeFramesOnTheExecutorOrUnreadable() {
        val frame = Protocol.encodeFrame(Protocol.TYPE_DATA, 5, 1, 3, "payload".toByteArray())
        // Pictures from an earlier run are cleared first.
        val dir = File("target/qr/analyzer").apply { deleteRecursively() }
        System.setProperty(ProcessCameraProvider.FOLDER, Sender.pictures(dir, listOf(frame, "plain text".toByteArray())).path)
        val executor = Executors.newSingleThreadExecutor()
        // The single executor thread is captured to compare with the thread the callback runs on.
        val thread = executor.submit<Thread> { Thread.currentThread() }.get()
        val frames = LinkedBlockingQueue<Pair<ByteArray, Thread>>()
        val unreadable = CountDownLatch(1)
        val analyzer = FrameAnalyzer(executor, { frames.add(it.payload to Thread.currentThread()) }, { unreadable.countDown() })
        val analysis = ImageAnalysis.Builder().build().apply { setAnalyzer(executor, analyzer) }
        ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get()
            .bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
        // Reaching STARTED dispatches ON_START, which begins looping the pictures into the
        // analyzer.
        lifecycle.currentState = Lifecycle.State.STARTED
        val (payload, on) = frames.poll(20, TimeUnit.SECONDS)!!
        assertArrayEquals("payload".toByteArray(), payload)
        // The frame callback ran on the analysis executor, not on a thread of its own.
        assertEquals(thread, on)
        assertTrue(unreadable.await(20, TimeUnit.SECONDS))
        // Moving to DESTROYED dispatches ON_STOP, which interrupts the picture loop.
        lifecycle.currentState = Lifecycle.State.DESTROYED
        analyzer.close()
    }
}
