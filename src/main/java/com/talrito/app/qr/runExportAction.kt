/*
 * Runs the suspend export action on the bitmap, propagating any exception.
 */
package com.talrito.app.qr

import android.graphics.Bitmap

internal suspend fun runExportAction(action: suspend (Bitmap) -> Unit, bitmap: Bitmap): Unit = action(bitmap)
