package com.talrito.app.ui

import android.content.Context
import android.graphics.Bitmap
import com.talrito.app.export.ExportFormat
import com.talrito.app.export.ExportSettings
import com.talrito.app.export.Exporter
import java.io.File

/**
 * Every file is saved with MIME type image/png, whatever extension the name has.
 */
internal suspend fun saveToGallery(ctx: Context, tmp: File, name: String): String =
    Exporter.saveFileToGallery(ctx, tmp, name, "image/png")

/** 位图按原尺寸存为 PNG 进相册（名字后加时间戳）；返回存到了哪里 */
internal suspend fun saveToGallery(ctx: Context, bitmap: Bitmap, name: String): String =
    Exporter.exportToGallery(ctx, bitmap, name, ExportSettings(ExportFormat.PNG))
