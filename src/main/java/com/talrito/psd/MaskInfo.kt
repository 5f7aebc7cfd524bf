/*
 * Holds a layer mask's rectangle, default colour and flags, along with a second real mask region
 * and marker fields.
 */
package com.talrito.psd

class MaskInfo(
    val top: Int, val left: Int, val bottom: Int, val right: Int,
    val defaultColor: Int,
    val flags: Int,
) {
    /** 用户蒙版原始区，仅 hasReal 时有效。 */
    var hasReal = false
    var realTop = 0; var realLeft = 0; var realBottom = 0; var realRight = 0
    var realDefaultColor = 0; var realFlags = 0
    /** 蒙版命中标记：[at] 为综合层蒙版，[realAt] 为用户蒙版；初始为 -1。 */
    var at = -1; var realAt = -1
    val width get() = right - left
    val height get() = bottom - top
    /**
     * Flag bit 2 marks the mask as disabled, and maskAt then ignores it.
     */
    val disabled get() = (flags and 2) != 0
}
