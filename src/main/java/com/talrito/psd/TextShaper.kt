/*
 * Declares font metrics a shaper supplies: string advance widths, ascent, descent.
 */
package com.talrito.psd

/** 文字度量接口：字形前进宽、上升、下降。 */
interface TextShaper {
    /** 字符串 s 的字形前进宽。 */
    fun advances(font: String, size: Double, s: String, kerning: Boolean): DoubleArray
    fun ascent(font: String, size: Double): Double
    fun descent(font: String, size: Double): Double
}
