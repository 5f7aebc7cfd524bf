// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanning (barcode-scanning). ML Kit's
// scanner is native Android code and cannot run here; this one decodes every QR code in the picture
// with ZXing (com.google.zxing:core) on a background thread and answers through the real
// com.google.android.gms.tasks Task, as ML Kit does.
package com.google.mlkit.vision.barcode

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.ResultMetadataType
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = ZxingScanner()

    private class ZxingScanner : BarcodeScanner {
        override fun process(image: InputImage): Task<List<Barcode>> {
            val done = TaskCompletionSource<List<Barcode>>()
            Dispatchers.Default.asExecutor().execute {
                try { done.setResult(decodeAll(image.bitmap)) } catch (e: Exception) { done.setException(e) }
            }
            return done.task
        }
    }

    private val hints = mapOf(
        DecodeHintType.TRY_HARDER to true,
        // Byte segments without an ECI read as UTF-8, as ML Kit reads them.
        DecodeHintType.CHARACTER_SET to "UTF-8",
    )

    private fun decodeAll(b: Bitmap): List<Barcode> {
        val px = IntArray(b.width * b.height)
        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        val bin = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))
        // Finds every QR code by its finder patterns; nothing found is an empty list, as in ML Kit.
        val results = try { QRCodeMultiReader().decodeMultiple(bin, hints) } catch (_: NotFoundException) { emptyArray() }
        return results.map(::toBarcode)
    }

    private fun toBarcode(r: Result): Barcode {
        @Suppress("UNCHECKED_CAST")
        val segs = r.resultMetadata?.get(ResultMetadataType.BYTE_SEGMENTS) as List<ByteArray>?
        val bytes = segs?.let { s -> ByteArrayOutputStream().also { o -> s.forEach(o::write) }.toByteArray() }
        // 载荷不是 UTF-8 文本时只有 rawBytes
        val text = if (bytes == null || isUtf8(bytes)) r.text else null
        val pts = r.resultPoints.orEmpty().filterNotNull()
        // ZXing's QR result points are the finder-pattern centres, so this box is smaller than the
        // whole symbol ML Kit reports.
        val box = if (pts.isEmpty()) null else Rect(
            pts.minOf { it.x }.toInt(), pts.minOf { it.y }.toInt(),
            pts.maxOf { it.x }.toInt(), pts.maxOf { it.y }.toInt())
        return Barcode(text, text, bytes ?: r.text.toByteArray(), box)
    }

    private fun isUtf8(b: ByteArray): Boolean = try {
        Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)); true
    } catch (_: CharacterCodingException) { false }
}
