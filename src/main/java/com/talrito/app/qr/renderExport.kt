/*
 * Re-encodes the current text with the current logo and renders it at the caller's pixel size,
 * returning the bitmap without the matrix.
 */
package com.talrito.app.qr

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal fun renderExport(
    size: Int,
    text: MutableState<String>,
    logo: MutableState<Bitmap?>,
    style: MutableState<QrStyle>,
    logoStyle: MutableState<LogoStyle>,
): Bitmap {
    val data = QrLogoDraw.encode(text.value, logo.value)
    return QrLogoDraw.render(
        data,
        style.value,
        logo.value,
        logoStyle.value,
        sizePx = size,
    )
}
