/* Stand-in for ML Kit's InputImage: only what FrameAnalyzer and the stand-in scanner use. */
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val mediaImage: Image) {
    companion object {
        /** QR codes read in any orientation, so the rotation is not kept. */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image)
    }
}
