package com.talrito.app.qr

/**
 * margin is in modules and is added on every side as the quiet zone.
 */
data class QrStyle(
    val dot: DotShape = DotShape.SQUARE,
    val eye: EyeShape = EyeShape.SQUARE,
    val fg: Int = 0xFF000000.toInt(),
    /** finder 颜色；null = 与 fg 同色 */
    val eyeColor: Int? = null,
    val bg: BgMode = BgMode.WHITE,
    val bgColor: Int = 0xFFFFFFFF.toInt(),
    val margin: Int = 2,
)
