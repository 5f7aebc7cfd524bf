package com.talrito.app.qr

/** Logo 底板与图标的位置和边长 */
data class LogoBox(
    val plateL: Double, val plateSide: Double,
    val logoL: Double, val logoSide: Double,
    val sizePct: Double
)
