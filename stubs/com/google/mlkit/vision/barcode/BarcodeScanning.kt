/*
 * Stand-in for ML Kit's barcode scanner, whose detector is a native library built for phones only.
 * It reads every QR code in the image's Y plane with ZXing and answers through a real Task, as
 * ML Kit does: rawBytes are the code's raw bytes as ZXing gives them, rawValue its text.
 */
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader

/** QR is the only format the stand-in reads, and the only one the app asks for. */
class BarcodeScannerOptions private constructor() {
    class Builder {
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = this
        fun build() = BarcodeScannerOptions()
    }
}

object BarcodeScanning {
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner()
}

class BarcodeScanner internal constructor() : AutoCloseable {
    fun process(image: InputImage): Task<List<Barcode>> {
        val picture = image.mediaImage
        val y = picture.planes[0]
        val luma = ByteArray(y.buffer.remaining()).also { y.buffer.duplicate().get(it) }
        val source = PlanarYUVLuminanceSource(
            luma, y.rowStride, picture.height, 0, 0, picture.width, picture.height, false,
        )
        val found = try {
            QRCodeMultiReader().decodeMultiple(BinaryBitmap(HybridBinarizer(source)))
        } catch (_: NotFoundException) {
            emptyArray()
        }
        return Tasks.forResult(found.map { Barcode(it.rawBytes, it.text) })
    }

    override fun close() {}
}
