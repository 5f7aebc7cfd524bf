/*
 * Holds a premultiplied RGBA float image, four floats per pixel, placed at origin ox, oy; copy
 * duplicates the size, the origin and the pixels.
 */
package com.talrito.psd

/**
 * 画布：RGBA float 预乘像素，原点偏移 ox/oy（默认 0）。
 */
class Canvas(val width: Int, val height: Int, val ox: Int = 0, val oy: Int = 0) {
    val px = FloatArray(width * height * 4)

    fun copy(): Canvas {
        val c = Canvas(width, height, ox, oy)
        System.arraycopy(px, 0, c.px, 0, px.size)
        return c
    }
}
