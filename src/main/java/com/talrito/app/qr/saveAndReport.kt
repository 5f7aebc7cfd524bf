/*
 * Shows a saving status, calls save with "qrcode", then reports the location it returns or the
 * failure's message.
 */
package com.talrito.app.qr

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal suspend fun saveAndReport(
    b: Bitmap,
    save: suspend (Bitmap, String) -> String,
    status: MutableState<String>,
) {
    status.value = "正在保存到系统相册…"
    val msg = runCatching { "已保存到" + save(b, "qrcode") }
        .getOrElse { "保存到系统相册失败：" + (it.message ?: it) }
    status.value = msg
}
