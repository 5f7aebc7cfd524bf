package com.talrito.app.ui

import android.graphics.Bitmap
import com.talrito.psd.ArgbImage
import com.talrito.psd.Canvas
import com.talrito.psd.SmartObjects
import kotlin.math.max
import kotlin.math.roundToInt

/** 引擎画布转成位图；[maxSide] 大于 0 且长边超出时按比例缩小 */
fun toBitmap(c: Canvas, maxSide: Int): Bitmap {
    val img = SmartObjects.canvasToArgb(c)
    val b = Bitmap.createBitmap(img.width, img.height, Bitmap.Config.ARGB_8888)
    b.setPixels(img.px, 0, img.width, 0, 0, img.width, img.height)
    val own = max(img.width, img.height)
    if (maxSide <= 0 || own <= maxSide) return b
    val s = maxSide.toDouble() / own
    val out = Bitmap.createScaledBitmap(b, max(1, (img.width * s).roundToInt()), max(1, (img.height * s).roundToInt()), true)
    b.recycle()
    return out
}

/** 位图转成引擎用的 ARGB 像素（非预乘） */
fun bitmapToArgb(b: Bitmap): ArgbImage {
    val px = IntArray(b.width * b.height)
    b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
    return ArgbImage(b.width, b.height, px)
}
