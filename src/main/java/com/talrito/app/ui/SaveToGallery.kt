package com.talrito.app.ui

import android.content.Context
import com.talrito.app.export.Exporter
import java.io.File

/**
 * Every file is saved with MIME type image/png, whatever extension the name has.
 */
internal suspend fun saveToGallery(ctx: Context, tmp: File, name: String): String =
    Exporter.saveFileToGallery(ctx, tmp, name, "image/png")
