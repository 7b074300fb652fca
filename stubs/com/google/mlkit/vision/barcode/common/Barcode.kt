/* Stand-in for ML Kit's Barcode: a code's raw bytes and its text. */
package com.google.mlkit.vision.barcode.common

class Barcode(val rawBytes: ByteArray?, val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
