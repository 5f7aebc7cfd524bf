package com.talrito.app.ui

import android.content.Context
import com.talrito.app.export.AnimExport
import com.talrito.app.export.ExportFormat
import com.talrito.app.export.ExportSettings
import com.talrito.app.export.Exporter
import com.talrito.app.export.ZipPack
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Renders a bitmap or an animation for a session and writes the result to the gallery,
// or to a file in zipDir when one is given.
private suspend fun exportOne(ctx: Context, s: PsdTextSession, kind: BatchKind, size: Int, base: String, zipDir: File? = null): String {
    // GIF and MP4 ignore zipDir and always go through AnimExport, so only still images can be
    // collected for a zip.
    return if (kind == BatchKind.GIF || kind == BatchKind.MP4) {
        // A session without an animation throws IllegalStateException here.
        val a = s.anim() ?: error("没有动画")
        val ak = if (kind == BatchKind.GIF) AnimExport.Kind.GIF else AnimExport.Kind.MP4
        AnimExport.export(ctx, ak, base, a.count, a.delayCs, a.loop,
            renderAt = { i -> toBitmap(a.render(i), size) }, onProgress = {})
    } else {
        // Rendering runs on Dispatchers.Default, off the caller's thread.
        val bmp = withContext(Dispatchers.Default) { s.renderBitmap(size) }
        val settings = ExportSettings(if (kind == BatchKind.PNG) ExportFormat.PNG else ExportFormat.JPEG)
        // The finally recycles the bitmap even when saving or encoding throws.
        try {
            if (zipDir == null) {
                Exporter.exportToGallery(ctx, bmp, base, settings)
            } else {
                withContext(Dispatchers.IO) {
                    val f = ZipPack.unique(zipDir, ZipPack.safeName("$base.${settings.format.ext}"))
                    FileOutputStream(f).buffered(65536).use { Exporter.encodeTo(bmp, settings, it) }
                    "ZIP 待存：${f.name}"
                }
            }
        } finally { bmp.recycle() }
    }
}
