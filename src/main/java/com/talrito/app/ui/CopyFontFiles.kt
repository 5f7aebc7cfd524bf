/*
 * Copies each picked URI into the app's first font directory on the IO dispatcher and counts the
 * copies, keeping only names whose extension is ttf, otf or ttc in any letter case.
 */
package com.talrito.app.ui

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 把选中的字体文件（ttf/otf/ttc）复制进第一个字体目录，返回匹配扩展名的文件数。 */
internal suspend fun copyFontFiles(ctx: Context, uris: List<Uri>): Int = withContext(Dispatchers.IO) {
    val outDir = fontDirs(ctx)[0]
    var n = 0
    uris.forEach { uri ->
        val name = File(displayName(ctx, uri)).name
        // For example, "Song.TTF" lowercases to "ttf" and is copied.
        if (name.substringAfterLast('.').lowercase() in setOf("ttf", "otf", "ttc")) {
            ctx.contentResolver.openInputStream(uri)?.use { ins ->
                File(outDir, name).outputStream().use { ins.copyTo(it) }
            }
            n++
        }
    }
    n
}
