/*
 * Renders each row's layer to a PNG in a freshly cleared cache folder and reports per-row progress
 * through the status state. It returns the files actually written, in row order.
 */
package com.talrito.app.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.talrito.app.export.ZipPack
import java.io.File
import java.io.FileOutputStream

// 分层导出：逐层渲染成 PNG，写入缓存目录 layers_out（先清空），返回写出的文件
fun exportLayerFiles(ctx: Context, rows: List<PsdTextSession.LayerRow>, s: PsdTextSession, statusState: MutableState<String?>): ArrayList<File> {
    // Clearing first keeps files from an earlier export out of the folder.
    val layersDir = File(ctx.cacheDir, "layers_out").apply { deleteRecursively(); mkdirs() }
    val produced = ArrayList<File>()
    rows.forEachIndexed { i, row ->
        statusState.value = "分层导出 ${i + 1}/${rows.size}：${row.layer.name}"
        // A layer that renders to null gets no file, so the result can be shorter than rows.
        val b = s.renderLayer(row.layer) ?: return@forEachIndexed
        // The two-digit prefix counts down: with 12 rows the first file starts 12_ and the last
        // 01_.
        val f = ZipPack.unique(layersDir, String.format("%02d_%s.png", rows.size - i, ZipPack.safeName(row.layer.name)))
        FileOutputStream(f).buffered(65536).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The bitmap is recycled once written, since only the file is kept.
        b.recycle()
        produced += f
    }
    return produced
}
