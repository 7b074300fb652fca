package com.bravemex.qrtransfer.scan

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.bravemex.qrtransfer.core.Frame
import com.bravemex.qrtransfer.core.QrPayload
import java.io.Closeable
import java.util.concurrent.Executor

/**
 * Bridges CameraX into the decode pipeline: every camera frame is scanned
 * for QR codes and each decoded payload is handed to [onFrame]; codes that
 * yield no frame are reported through [onUnreadable].
 */
class FrameAnalyzer(
    private val executor: Executor,
    private val onFrame: (Frame) -> Unit,
    private val onUnreadable: () -> Unit,
) : ImageAnalysis.Analyzer, Closeable {

    private val scanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
    )

    /** Cleared once the session ends so late frames are ignored. */
    @Volatile
    var enabled = true

    override fun analyze(image: ImageProxy) {
        val mediaImage = image.image
        if (!enabled || mediaImage == null) {
            // Dropped frames must still be closed so the camera keeps delivering new ones.
            image.close()
            return
        }
        // Passing rotation lets ML Kit read codes in any device orientation.
        val input = InputImage.fromMediaImage(mediaImage, image.imageInfo.rotationDegrees)
        // The image is closed only once the scan completes, whether it succeeded or failed.
        // Closing it earlier would free mediaImage while ML Kit still reads it, and never closing
        // it stalls CameraX analysis.
        scanner.process(input)
            .addOnSuccessListener(executor) { barcodes ->
                if (!enabled) return@addOnSuccessListener
                // Several QRs may be visible at once.
                for (code in barcodes) {
                    val frame = QrPayload.extractFrame(code.rawBytes, code.rawValue)
                    if (frame != null) onFrame(frame) else onUnreadable()
                }
            }
            .addOnCompleteListener(executor) { image.close() }
    }

    override fun close() {
        // Cleared before the scanner closes, so any success callback still queued on the executor
        // drops its results.
        enabled = false
        scanner.close()
    }
}
