/*
 * Holds a layer's decoded straight-alpha channels and computes, for a document pixel, the mask
 * factor combining the layer mask with an optional vector-mask canvas.
 */
package com.talrito.psd

/** 已解码的层像素，直通 alpha。 */
class LayerPixels(
    val layer: Layer,
    val r: ByteArray?, val g: ByteArray?, val b: ByteArray?,
    val a: ByteArray?,          // 直通 alpha，长度 = width*height（可能为空→alpha=255）
    val mask: ByteArray?,       // 层蒙版亮度（可能为空→取蒙版默认色）
    // 矢量蒙版画布（行宽 docW，原点 (vx,vy)），供逐像素矢量裁剪；可为 null。
    val vmask: FloatArray? = null, val docW: Int = 0, val vx: Int = 0, val vy: Int = 0,
) {
    /** 文档坐标 (x,y) 处的综合蒙版系数 [0,1]：层蒙版 × 矢量蒙版；无蒙版返回 1。 */
    fun maskAt(x: Int, y: Int): Float {
        // 矢量蒙版系数（画布外取 1）。
        var vf = 1f
        if (vmask != null) {
            val px = x - vx; val py = y - vy
            // Points outside the vector canvas, whether past the row width or the array length,
            // keep a factor of 1.
            if (px in 0 until docW && py >= 0 && docW * py + px < vmask.size)
                vf = vmask[docW * py + px]
        }
        val m = layer.mask ?: return vf
        if (m.disabled) return vf
        val mx = x - m.left; val my = y - m.top
        // Outside the mask rectangle, or when there are no mask bytes, the mask's default colour
        // is used, so 255 keeps vf unchanged.
        if (mask != null && mx in 0 until m.width && my in 0 until m.height) {
            return (mask[my * m.width + mx].toInt() and 0xff) * vf / 255f
        }
        return m.defaultColor * vf / 255f
    }
}
