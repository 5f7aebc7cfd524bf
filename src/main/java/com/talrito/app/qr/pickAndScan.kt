/*
 * Loads the picked image on the IO dispatcher, scans it with QrEngine, then publishes the bitmap,
 * all decoded texts and a status line to the shared states. On success the first text becomes
 * current, and busy is reset in finally on every path.
 */
package com.talrito.app.qr

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickAndScan(
    ctx: Context,
    uri: Uri,
    source: MutableState<Bitmap?>,
    candidates: MutableState<List<String>>,
    status: MutableState<String>,
    text: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val t0 = System.nanoTime()
        // Decode the picked image off the main thread.
        val b = withContext(Dispatchers.IO) { loadBitmap(ctx, uri) }
        val r = QrEngine.scan(b)
        // Covers both loading and scanning; integer division truncates, so 1,999,999 ns reports 1
        // ms.
        val ms = (System.nanoTime() - t0) / 1_000_000
        source.value = b
        candidates.value = r.texts
        if (r.texts.isEmpty()) {
            status.value =
                if (r.unsupportedBinary) {
                    "检测到不支持的二进制二维码内容，请选择文本二维码"
                } else {
                    "未识别到二维码，请选择清晰的二维码图片重试"
                }
        } else {
            text.value = r.texts[0]
            status.value =
                "已识别 ${r.texts.size} 个二维码（$ms ms）" +
                    if (r.texts.size > 1) "，点下方候选切换" else ""
        }
    } catch (e: Throwable) {
        // A failure in loading or scanning leaves source and candidates unchanged.
        status.value = "图片读取失败：" + (e.message ?: e)
    } finally {
        busy.value = false
    }
}
