/*
 * Computes a text position correction from two bounding boxes, each indexed as left, top, right,
 * bottom.
 */
package com.talrito.psd

import kotlin.math.abs

/** 渲染偏差校正：用原图渲染与我们渲染的 bbox 差求偏移；
 *  X 按对齐方式取左边、右边或中心之差，Y 取中心之差；>0.7*docSize 的轴丢弃。 */
object TextCalib {
    fun offset(m: TextModel, orig: IntArray?, ours: IntArray?): DoubleArray {
        if (orig == null || ours == null) return doubleArrayOf(0.0, 0.0)
        // Only the first paragraph's justification picks the X rule. For example, centered text
        // with orig [10,20,110,60] and ours [14,18,110,64] gives dx -2 and dy -1.
        val dx: Double = when (m.paraAt(0).justification) {
            0, 3 -> (orig[0] - ours[0]).toDouble()           // left-aligned
            1, 4 -> (orig[2] - ours[2]).toDouble()           // right-aligned
            else -> ((orig[0] + orig[2]) - (ours[0] + ours[2])) / 2.0  // justify/center
        }
        val dy = ((orig[1] + orig[3]) - (ours[1] + ours[3])) / 2.0
        val lim = m.docSize * 0.7
        return doubleArrayOf(if (abs(dx) <= lim) dx else 0.0,
                             if (abs(dy) <= lim) dy else 0.0)
    }
}
