package com.talrito.psd

/** 文本样式。 */
data class TextStyle(
    val font: String, val size: Double,
    val fauxBold: Boolean, val fauxItalic: Boolean,
    val autoLeading: Boolean, val leading: Double,
    val hScale: Double, val vScale: Double,
    val tracking: Double, val autoKerning: Boolean, val kerning: Double, val baselineShift: Double,
    val fontCaps: Int, val fontBaseline: Int, val underline: Boolean, val strikethrough: Boolean,
    val fill: Int, val stroke: Int, val fillFlag: Boolean, val strokeFlag: Boolean, val outlineWidth: Double,
)
