/*
 * Stand-in for CameraX's ProcessCameraProvider: the camera is a device, so in place of a lens it
 * shows the PNG pictures of the folder that the system property qrtransfer.camera names, in name
 * order and round again, as the sender's screen loops its codes. Each reaches the analyzer as an
 * ImageProxy whose Image holds the picture's luminance as its Y plane, one at a time, from the
 * owner's start until the camera is unbound or its owner stops.
 */
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.ImageFormat
import android.media.Image
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore
import javax.imageio.ImageIO
import kotlin.concurrent.thread

class ProcessCameraProvider private constructor() {
    private var unbind: () -> Unit = {}
    private var lens: Thread? = null

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull() ?: return
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) start(analysis)
            if (event == Lifecycle.Event.ON_STOP) stop()
        }
        owner.lifecycle.addObserver(observer)
        unbind = { owner.lifecycle.removeObserver(observer) }
    }

    fun unbindAll() {
        unbind()
        unbind = {}
        stop()
    }

    private fun start(analysis: ImageAnalysis) {
        val pictures = File(System.getProperty(FOLDER) ?: return)
            .listFiles { f -> f.name.endsWith(".png", ignoreCase = true) }?.sortedBy { it.name }
        if (pictures.isNullOrEmpty()) return
        lens = thread(isDaemon = true, name = "camera stand-in") {
            // The next picture waits until the analyzer closes the last.
            val free = Semaphore(1)
            try {
                while (true) for (file in pictures) {
                    free.acquire()
                    val picture = Picture(ImageIO.read(file)) { free.release() }
                    analysis.executor!!.execute { analysis.analyzer!!.analyze(picture) }
                    Thread.sleep(33)
                }
            } catch (_: InterruptedException) {
            } catch (_: RejectedExecutionException) {
                // The analyzer's executor has shut down.
            }
        }
    }

    private fun stop() {
        lens?.interrupt()
        lens = null
    }

    private class Picture(picture: BufferedImage, private val onClose: () -> Unit) : ImageProxy {
        override val image: Image = LuminanceImage(picture)
        override val imageInfo = object : ImageInfo {
            override val rotationDegrees = 0
        }

        override fun close() = onClose()
    }

    private class LuminanceImage(picture: BufferedImage) : Image() {
        private val w = picture.width
        private val h = picture.height
        private val y = ByteBuffer.allocate(w * h).apply {
            for (row in 0 until h) for (col in 0 until w) {
                val rgb = picture.getRGB(col, row)
                put(((299 * (rgb shr 16 and 0xFF) + 587 * (rgb shr 8 and 0xFF) + 114 * (rgb and 0xFF)) / 1000).toByte())
            }
            flip()
        }
        private val plane = object : Plane() {
            override fun getRowStride() = w
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = y
        }

        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = arrayOf(plane)
        override fun close() {}
    }

    companion object {
        const val FOLDER = "qrtransfer.camera"
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
