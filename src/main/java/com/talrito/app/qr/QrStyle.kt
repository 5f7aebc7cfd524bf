/*
 * Immutable render options. margin is the quiet-zone width in modules, added on every side.
 */
package com.talrito.app.qr

import android.graphics.Color

data class QrStyle(
    val dot: DotShape = DotShape.SQUARE,
    val eye: EyeShape = EyeShape.SQUARE,
    val fg: Int = Color.BLACK,
    /** finder 颜色；null = 与 fg 同色 */
    val eyeColor: Int? = null,
    val bg: BgMode = BgMode.WHITE,
    val bgColor: Int = Color.WHITE,
    val margin: Int = 2,
)
