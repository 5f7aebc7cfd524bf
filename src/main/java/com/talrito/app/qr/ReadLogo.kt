package com.talrito.app.qr

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the picked image on the IO dispatcher, passing 1024 to loadBitmap, then stores it and a
 * success status. On any throw, only status changes, to a failure message.
 */
suspend fun readLogo(
    ctx: Context,
    uri: Uri,
    logo: MutableState<Bitmap?>,
    status: MutableState<String>,
) {
    try {
        val b = withContext(Dispatchers.IO) { loadBitmap(ctx, uri, 1024) }
        logo.value = b
        status.value = "已添加 Logo"
    } catch (e: Throwable) {
        status.value = "Logo 读取失败：${e.message ?: e}"
    }
}
