/*
 * Benchmarks QR codes with a centre logo by rendering many style combinations, decoding each
 * bitmap back and recording pass or fail per case. run() works in three sections: A sweeps text,
 * error-correction level, logo size, plate and background; B sweeps dot and eye shapes; C
 * re-encodes texts scanned from images in a folder. Each result line goes to Logcat and to a list.
 * The list is written to result.txt before the broadcast's pending result is finished.
 */
package com.talrito.app.qr

import android.content.BroadcastReceiver
import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.File

/**
 * Holds the async broadcast result, so the receiver's work stays alive until run() calls finish.
 */
internal class QrLogoBench(
    private val ctx: Context,
    private val receiver: QrLogoBenchReceiver,
    private val pending: BroadcastReceiver.PendingResult
) {
    private val TAG = "QRLOGO"

    suspend fun run() {
        val outDir = File(ctx.filesDir, "qrlogo").apply { mkdirs() }
        val out = ArrayList<String>()
        // Logs each line and keeps it in the same order for the result file.
        fun line(s: String) { Log.i(TAG, s); out.add(s) }
        try {
            // Index 0 is the opaque logo and index 1 the transparent one; the later sections rely
            // on this order.
            val logos = listOf("opaque" to receiver.makeLogo(false), "alpha" to receiver.makeLogo(true))

            // 全参数扫描：文本 × 纠错 × Logo 尺寸 × 底板 × 背景
            val texts = listOf(
                "short" to "hi",
                "url" to "https://example.com/p?id=12345",
                "longurl" to "https://shop.example.com/item/detail?sku=A1B2C3D4&from=qr&utm_source=poster&utm_medium=print&t=20261012",
                "zh" to "解码美化码：本地识别、重新生成、加 Logo 和底板，再回扫验证。".repeat(3),
                "near" to ("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".repeat(50))
            )
            // ZXing has four levels, so the five texts give at most 20 encodes, each rendered 3
            // sizes × every plate × 2 backgrounds.
            var okA = 0; var totalA = 0
            for ((tn, t) in texts) {
                for (ec in ErrorCorrectionLevel.entries) {
                    // A text too long for this level throws, and only that level is skipped for
                    // the text.
                    val qr = try { QrLogo.encode(t, ec) } catch (e: WriterException) {
                        line("A\t${tn}\t$ec\tSKIP 太长"); continue
                    }
                    for (pct in listOf(10, 18, 25)) {
                        for (plate in LogoPlate.entries) {
                            for (bg in listOf(BgMode.WHITE, BgMode.TRANSPARENT)) {
                                // 无底板时用透明底 logo，其余用不透明 logo
                                val (ln, raw) = if (plate == LogoPlate.NONE) logos[1] else logos[0]
                                val ls = LogoStyle(pct, plate)
                                val style = QrStyle(bg = bg)
                                val bmp = QrLogoDraw.render(qr, style, raw, ls, 1024)
                                // Validation means decoding the rendered bitmap and comparing it
                                // with the source text.
                                val ok = QrEngine.validate(bmp, t); totalA++; if (ok) okA++
                                // 算覆盖率（Logo 区域覆盖了多少模块）
                                val layout = QrLogo.layout(qr, ls)
                                val cover = QrLogo.coveredFraction(qr, layout, plate)
                                line("A\t${tn}(${t.length})\t$ec\tN=${qr.size}\t$pct%->${"%.1f".format(layout.sizePct)}%\t$plate\t$bg\t$ln\tcover=${"%.3f".format(cover)}\t${if(ok)"OK" else "FAIL"}")
                                // 容错上限：通不过且尺寸不小于 20% 时，测最大安全尺寸
                                if (!ok && pct >= 20) {
                                    val max = receiver.maxOk(qr, QrStyle(bg = bg), raw, plate, t)
                                    line("A\t  改小后通过=$max")
                                }
                                // Saves one sample per plate, named by plate, so reruns overwrite
                                // the same files.
                                if (pct == 25 && bg == BgMode.WHITE && ec == ErrorCorrectionLevel.H && tn == "url") {
                                    receiver.save(bmp, File(outDir, "sample_${plate}.png"))
                                }
                            }
                        }
                    }
                }
            }
            line("A TOTAL $okA/$totalA")

            // B) 各种点型 × 眼型组合
            var okB = 0; var totalB = 0
            for ((tn, t) in texts) {
                // Encoding is given the logo, so the error-correction level is chosen by that code
                // rather than swept.
                val qr = QrLogoDraw.encode(t, logos[0].second)
                for (ds in DotShape.entries) {
                    for (es in EyeShape.entries) {
                        val bmp = QrLogoDraw.render(qr, QrStyle(ds, es),
                            logos[0].second, LogoStyle(25, LogoPlate.ROUNDED), 1024)
                        val ok = QrEngine.validate(bmp, t); totalB++; if (ok) okB++
                        if (ok) continue
                        // 失败时对比无 Logo 的结果，并测改小后的上限
                        val base = QrEngine.validate(QrEngine.render(qr, QrStyle(ds, es), 1024), t)
                        val max = receiver.maxOk(qr, QrStyle(ds, es), logos[0].second, LogoPlate.ROUNDED, t)
                        line("B\t$tn\t${qr.ec}\tN=${qr.size}\t$ds\t$es\tFAIL\t无Logo=${if (base) "OK" else "FAIL"}\t改小后通过=$max")
                    }
                }
            }
            line("B TOTAL $okB/$totalB")
            // The B counters are reused for C, so the C total counts only section C.
            okB = 0; totalB = 0

            // C) qrtest 目录下的图片 —— 先识别原文，再重新编码美化，再验证
            val testDir = File(ctx.filesDir, "qrtest")
            // listFiles returns null when the folder is missing, which becomes an empty list; the
            // extension check ignores case.
            val imgs = (testDir.listFiles() ?: emptyArray()).filter {
                it.extension.lowercase() in setOf("png", "jpg", "jpeg")
            }.sortedBy { it.name }
            for (f in imgs) {
                val decodedTexts = try {
                    val uri = Uri.fromFile(f)
                    val bm = loadBitmap(ctx, uri)
                    QrEngine.scan(bm).texts
                } catch (e: Throwable) { line("C\t${f.name}\tERROR $e"); continue }
                if (decodedTexts.isEmpty()) { line("C\t${f.name}\t识别失败"); continue }
                // Only the first decoded text is used, even when the image holds more than one
                // code.
                val decoded = decodedTexts[0]
                val qr = QrLogoDraw.encode(decoded, logos[0].second)
                val results = listOf(18, 25).map { pct ->
                    val bmp = QrLogoDraw.render(qr, QrStyle(),
                        logos[0].second, LogoStyle(pct, LogoPlate.ROUNDED), 1024)
                    val ok = QrEngine.validate(bmp, decoded); totalB++; if (ok) okB++
                    "$pct%=" + (if (ok) "OK" else "FAIL")
                }
                line("C\t${f.name}\tlen=${decoded.length}\t${qr.ec}\tN=${qr.size}\t${results.joinToString(" ")}")
            }
            line("C TOTAL $okB/$totalB")
        } catch (e: Throwable) {
            line("ERROR $e")
        }
        File(outDir, "result.txt").writeText(out.joinToString("\n"))
        Log.i(TAG, "DONE")
        // Must run once, after the file is written, or the broadcast is never completed.
        pending.finish()
    }
}
