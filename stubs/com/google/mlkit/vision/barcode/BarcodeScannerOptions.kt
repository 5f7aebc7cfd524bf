// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScannerOptions (barcode-scanning).
// The ZXing-backed scanner in stubs/ reads QR codes only; the formats are kept as asked.
package com.google.mlkit.vision.barcode

class BarcodeScannerOptions private constructor(val formats: IntArray) {
    class Builder {
        /**
         * Unset formats stay empty here, while ML Kit scans all formats by default.
         */
        private var formats = IntArray(0)

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats = intArrayOf(format, *moreFormats); return this
        }

        fun build() = BarcodeScannerOptions(formats)
    }
}
