/*
 * Imports picked fonts for the UI: it copies them, rebuilds the text replacer and reports the
 * counts through Compose state. Any failure becomes a status message, and busyState is cleared
 * either way.
 */
package com.talrito.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.talrito.app.text.AndroidTextReplacer

internal suspend fun importFonts(
    ctx: Context, uris: List<Uri>,
    replacerState: MutableState<AndroidTextReplacer?>,
    statusState: MutableState<String?>,
    versionState: MutableIntState,
    busyState: MutableState<Boolean>,
) = runCatching {
    val n = copyFontFiles(ctx, uris)
    // 丢弃旧 replacer 并立即重建，以载入新导入的字体
    replacerState.value = null
    val r = ensureReplacer(replacerState, ctx)
    statusState.value = "导入 $n 个字体文件；共识别 ${r.fonts.files} 个文件、${r.fonts.size} 个字体名"
    // The increment changes versionState, so Compose readers of it recompose.
    versionState.intValue++
}.onFailure { statusState.value = "导入失败：$it" }
    .also { busyState.value = false }
