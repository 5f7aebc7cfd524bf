// Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode (barcode-scanning), only the
// members this app reads. Filled by the ZXing-backed BarcodeScanner stand-in in stubs/: like ML Kit, a
// code whose payload is not UTF-8 text has no rawValue/displayValue, only rawBytes.
package com.google.mlkit.vision.barcode.common

import android.graphics.Rect

/**
 * Has no format or valueType, which ML Kit's Barcode reports.
 */
class Barcode internal constructor(
    val rawValue: String?,
    val displayValue: String?,
    val rawBytes: ByteArray?,
    val boundingBox: Rect?,
) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
