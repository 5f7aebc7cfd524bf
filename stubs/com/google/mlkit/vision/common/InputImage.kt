// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (play-services-mlkit / barcode-scanning),
// whose real class feeds native detectors that cannot run here. Holds the upright bitmap for the
// ZXing-backed BarcodeScanner stand-in in stubs/.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

class InputImage private constructor(internal val bitmap: Bitmap) {
    companion object {
        /** rotationDegrees: how far the bitmap must turn clockwise to stand upright. */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(
            if (rotationDegrees % 360 == 0) bitmap
            else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
                Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true)
        )
    }
}
