/*
 * Holds logo settings, defaulting to 20 percent size, a rounded plate and white.
 */
package com.talrito.app.qr

import android.graphics.Color

data class LogoStyle(
    val sizePct: Int = 20,                  // Logo 尺寸百分比
    val plate: LogoPlate = LogoPlate.ROUNDED,
    val plateColor: Int = Color.WHITE
)
