package com.talrito.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.talrito.psd.Layer
import kotlinx.coroutines.withContext

// 列表懒显缩略图：在 THUMB_DISPATCHER 上渲染该层，宽度不超过 1 像素时视为无图（value 置 null）。
// 说明：本函数运行在 androidx.compose.runtime.produceState 中，对 this (ProduceStateScope) 的 value 赋值
internal suspend fun ProduceStateScope<ImageBitmap?>.produceThumbnail(session: PsdTextSession, layer: Layer) {
    // Rendering runs on THUMB_DISPATCHER; a bitmap one pixel wide or less counts as no image, so
    // value becomes null.
    value = withContext(THUMB_DISPATCHER) { thumbnailOf(session, layer) }?.takeIf { it.width > 1 }?.asImageBitmap()
}
