/*
 * Hands the bitmap straight to the callback on the caller's thread.
 */
package com.talrito.app.qr

import android.graphics.Bitmap

internal fun useBitmap(bitmap: Bitmap, onUse: (Bitmap) -> Unit): Unit = onUse(bitmap)
