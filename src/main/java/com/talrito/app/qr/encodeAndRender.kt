package com.talrito.app.qr

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal fun encodeAndRender(
    logo: Bitmap?,
    text: MutableState<String>,
    style: MutableState<QrStyle>,
    logoStyle: MutableState<LogoStyle>,
): Pair<Bitmap, QrMatrix> {
    // Encode the text for the given logo, then render the preview and keep the matrix.
    val data = QrLogoDraw.encode(
        text.value,
        logo,
    )
    // The preview is always rendered at 768 px. The matrix is returned with it so callers can
    // reuse it without encoding again.
    return QrLogoDraw.render(
        data,
        style.value,
        logo,
        logoStyle.value,
        sizePx = 768,
    ) to data
}
