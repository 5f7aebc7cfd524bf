package com.talrito.psd

/**
 * 调整图层（Adjustment）：由 [kind] 标识的像素变换，而不是位图数据。
 */
class Adjustment(val kind: String, private val fn: (FloatArray) -> Unit) {
    /** 就地变换一个像素。 */
    fun map(c: FloatArray) = fn(c)
}
