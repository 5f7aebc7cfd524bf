package com.talrito.app.qr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlin.math.max
import kotlin.math.roundToInt

/** 读取图片（file:// 或 content://），长边缩到不超过 maxSide */
fun loadBitmap(ctx: Context, uri: Uri, maxSide: Int = 4096): Bitmap {
    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o) }
    if (o.outWidth <= 0 || o.outHeight <= 0) throw IllegalArgumentException("无法解码图片")
    // Halves while the next halving still stays at or above maxSide, so the decode never drops
    // below the size asked for; the exact fit is scaled afterwards.
    var sample = 1
    while (max(o.outWidth, o.outHeight) / (sample * 2) >= maxSide) sample *= 2
    val b = ctx.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: throw IllegalArgumentException("无法解码图片")
    val m = max(b.width, b.height)
    if (m <= maxSide) return b
    val k = maxSide.toFloat() / m
    return Bitmap.createScaledBitmap(b, max(1, (b.width * k).roundToInt()), max(1, (b.height * k).roundToInt()), true)
}
