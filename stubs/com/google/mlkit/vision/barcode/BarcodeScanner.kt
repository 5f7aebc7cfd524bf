// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner (barcode-scanning), a native
// detector that cannot run here; see BarcodeScanning.kt in stubs/ for the ZXing-backed implementation.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

/**
 * Only process is declared; ML Kit's BarcodeScanner is also closeable, which this stub is not.
 */
interface BarcodeScanner {
    /** 识别图中全部码；结果经真实的 Task 回到主线程监听器 */
    fun process(image: InputImage): Task<List<Barcode>>
}
