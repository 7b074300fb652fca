/*
 * Drives the app's one screen from the camera permission prompt through scanning to a saved or
 * failed result. The activity is its own lifecycle owner: each callback moves a LifecycleRegistry,
 * and CameraX binds the preview and the image analysis to that lifecycle. Frames go from the
 * camera to FrameAnalyzer on a single-thread executor, then on to ReceiveSession. The session
 * reports progress back through render, and once progress is complete, render stops scanning and
 * asks the session to finish, with showOutcome drawing the result. Every screen is built by
 * calling show, which hides everything, and then button, which reveals only the buttons that
 * screen needs.
 */
package com.bravemex.qrtransfer

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateUtils
import android.text.format.Formatter
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.bravemex.qrtransfer.receive.Outcome
import com.bravemex.qrtransfer.receive.Progress
import com.bravemex.qrtransfer.receive.ReceiveSession
import com.bravemex.qrtransfer.scan.FrameAnalyzer
import com.bravemex.qrtransfer.ui.ChunkMapView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The one screen: camera permission, then scanning with live progress, then done or failed.
 * A LifecycleOwner so that CameraX starts and stops the camera with it.
 */
class MainActivity : Activity(), LifecycleOwner {
    /**
     * The state is raised after super in onCreate, onStart and onResume, and lowered before super
     * in onPause and onStop, so the camera stops before the activity does.
     */
    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry

    // One thread runs the analyzer's callbacks and the session, so Receiver sees one thread.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Created in onCreate with render as its progress callback, after the views that render writes
     * to have been looked up.
     */
    private lateinit var session: ReceiveSession
    private lateinit var analyzer: FrameAnalyzer

    private lateinit var title: TextView
    private lateinit var detail: TextView
    private lateinit var progress: ProgressBar
    private lateinit var chunkMap: ChunkMapView
    private lateinit var stats: TextView
    private lateinit var buttons: List<Button>

    /**
     * Set on the first bind and never cleared, so the startCamera call in each later onResume
     * neither binds again nor resets a transfer in progress.
     */
    private var cameraBound = false
    /**
     * Set after a denied request and never cleared; it switches the permission button from asking
     * again to opening the app's system settings.
     */
    private var refused = false
    /** True while progress drives the screen; cleared once finishing starts. */
    private var scanning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        title = requireViewById(R.id.title)
        detail = requireViewById(R.id.detail)
        progress = requireViewById(R.id.progress)
        chunkMap = requireViewById(R.id.chunkMap)
        stats = requireViewById(R.id.stats)
        buttons = listOf(requireViewById(R.id.primary), requireViewById(R.id.secondary), requireViewById(R.id.tertiary))
        session = ReceiveSession(this, executor, ::render)
        // The analyzer and the session share the one executor, which is also handed to the image
        // analysis in startCamera.
        analyzer = FrameAnalyzer(executor, session::onFrame, session::onUnreadable)
        registry.currentState = Lifecycle.State.CREATED
    }

    override fun onStart() {
        super.onStart()
        registry.currentState = Lifecycle.State.STARTED
    }

    override fun onResume() {
        super.onResume()
        registry.currentState = Lifecycle.State.RESUMED
        // Also catches a permission granted in the system settings.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            showPermission()
        }
    }

    override fun onPause() {
        registry.currentState = Lifecycle.State.STARTED
        super.onPause()
    }

    override fun onStop() {
        registry.currentState = Lifecycle.State.CREATED
        super.onStop()
    }

    /**
     * The analyzer is closed first, then the session, then the executor. shutdown stops the
     * executor taking new tasks but lets tasks already queued run.
     */
    override fun onDestroy() {
        registry.currentState = Lifecycle.State.DESTROYED
        analyzer.close()
        session.close()
        executor.shutdown()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, results: IntArray) {
        // Only the first result is read and the request code is not checked; an empty result
        // array, as from a cancelled request, counts as a refusal.
        if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            refused = true
            showPermission()
        }
    }

    private fun showPermission() {
        show(R.string.permission_title, getString(R.string.permission_detail))
        if (refused) {
            button(0, R.string.open_settings) {
                startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)),
                )
            }
        } else {
            // Asking again is offered only until the first refusal; after that, showPermission
            // offers the settings screen instead.
            button(0, R.string.allow_camera) { requestPermissions(arrayOf(Manifest.permission.CAMERA), 1) }
        }
    }

    private fun startCamera() {
        if (cameraBound) return
        // The flag is set before the asynchronous provider lookup, so a second call cannot queue a
        // second bind.
        cameraBound = true
        scanAfresh()
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(requireViewById<PreviewView>(R.id.preview).surfaceProvider)
            val analysis = ImageAnalysis.Builder().build()
            analysis.setAnalyzer(executor, analyzer)
            val provider = future.get()
            // Use cases from any earlier bind are removed before the preview and the analysis are
            // bound to this activity's lifecycle.
            provider.unbindAll()
            provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        }, mainExecutor)
    }

    /** Drops all that was received and shows the scanning screen as before the first frame. */
    private fun scanAfresh() {
        session.reset()
        analyzer.enabled = true
        // render clears this on completion, so without setting it again, progress after Restart or
        // Receive another would be ignored.
        scanning = true
        showWaiting()
    }

    private fun showWaiting() {
        show(R.string.scan_title, getString(R.string.scan_hint))
        stats.setText(R.string.waiting_first)
        // show hides stats, so it has to be made visible again here.
        stats.visibility = View.VISIBLE
        button(0, R.string.restart) { scanAfresh() }
    }

    private fun render(p: Progress) {
        // Once finishing has started, progress is ignored until scanAfresh sets scanning again.
        if (!scanning) return
        if (p.streamRestarted) Toast.makeText(this, R.string.new_stream, Toast.LENGTH_SHORT).show()
        // A total of zero means no frame has yet given the stream's size, so the waiting screen
        // stays; a new-stream toast can still appear just before it.
        if (p.total == 0) return showWaiting()
        title.text = p.fileName?.let { getString(R.string.receiving, it) } ?: getString(R.string.receiving_unknown)
        detail.text = getString(if (p.hasManifest) R.string.manifest_ok else R.string.manifest_wait) + "\n" +
            getString(R.string.chunks_progress, p.received, p.total)
        // For example, 3 of 10 chunks sets the bar's max to 10 and its progress to 3, and the
        // chunk map is drawn for 10 cells.
        progress.max = p.total
        progress.progress = p.received
        progress.visibility = View.VISIBLE
        chunkMap.update(p.total, p.map)
        chunkMap.visibility = View.VISIBLE
        var line = getString(R.string.stats, p.framesPerSecond, p.duplicates)
        // etaMs is in milliseconds and formatElapsedTime takes seconds, so 90500 ms becomes 90 s
        // and shows as 01:30.
        p.etaMs?.let { line += "\n" + getString(R.string.eta, DateUtils.formatElapsedTime(it / 1000)) }
        stats.text = line
        if (p.complete) {
            // Late frames would only count as repeats, and the store is deleted once finished.
            scanning = false
            analyzer.enabled = false
            // The empty detail leaves only the finishing title on screen.
            show(R.string.finishing, "")
            // The session calls showOutcome with either a saved file or a failure.
            session.finish(::showOutcome)
        }
    }

    private fun showOutcome(outcome: Outcome) {
        when (outcome) {
            is Outcome.Saved -> {
                show(R.string.done_title, getString(R.string.done_detail, outcome.name, Formatter.formatFileSize(this, outcome.size)))
                // The viewer gets read access to the saved URI; if no app can handle the type, a
                // toast says so instead of the activity failing.
                button(0, R.string.open) {
                    try {
                        startActivity(
                            Intent(Intent.ACTION_VIEW).setDataAndType(outcome.uri, outcome.mimeType)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        )
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(this, R.string.no_app_to_open, Toast.LENGTH_SHORT).show()
                    }
                }
                button(1, R.string.share) {
                    val send = Intent(Intent.ACTION_SEND).setType(outcome.mimeType)
                        .putExtra(Intent.EXTRA_STREAM, outcome.uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // The chooser wraps the send intent, which carries the same URI and read grant
                    // as Open.
                    startActivity(Intent.createChooser(send, getString(R.string.share)))
                }
                button(2, R.string.receive_another) { scanAfresh() }
            }
            is Outcome.Failed -> {
                show(R.string.failed_title, outcome.message)
                // The danger colour stays until the next call to show resets it.
                detail.setTextColor(getColor(R.color.danger))
                button(0, R.string.try_again) { scanAfresh() }
            }
        }
    }

    /** A screen with just a title and a detail; the caller adds what else it shows. */
    private fun show(titleId: Int, text: String) {
        title.setText(titleId)
        detail.text = text
        detail.setTextColor(getColor(R.color.text))
        progress.visibility = View.GONE
        chunkMap.visibility = View.GONE
        stats.visibility = View.GONE
        for (b in buttons) b.visibility = View.GONE
    }

    private fun button(index: Int, textId: Int, onClick: () -> Unit) {
        // Index 0 to 2 picks primary, secondary or tertiary; each call replaces the previous click
        // action, and buttons not set since the last show stay hidden.
        buttons[index].setText(textId)
        buttons[index].setOnClickListener { onClick() }
        buttons[index].visibility = View.VISIBLE
    }
}
