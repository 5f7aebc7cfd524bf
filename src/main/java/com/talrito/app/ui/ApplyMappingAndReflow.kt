/*
 * Reacts to a saved font mapping. It gets a text replacer first. With no edited layers, it only
 * reports the mapping size and bumps the version counter. Otherwise it passes all edited layers to
 * applyEdit, which re-lays them out under the new mapping.
 */
package com.talrito.app.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.talrito.app.text.AndroidTextReplacer
import kotlinx.coroutines.CoroutineScope

// 保存字体映射后：没有改过的文字层时只提示并刷新版本号；否则按新映射把改过的文字层以当前文字重新排版。
internal suspend fun applyMappingAndReflow(edited: List<LayerRef>, m: Map<String, String>,
                                           replacerState: MutableState<AndroidTextReplacer?>, ctx: Context,
                                           statusState: MutableState<String?>, versionState: MutableIntState,
                                           scope: CoroutineScope, sessionState: MutableState<PsdTextSession?>,
                                           busyState: MutableState<Boolean>,
                                           retryState: MutableState<(() -> Unit)?>,
                                           bitmapState: MutableState<Bitmap?>,
                                           previewState: MutableState<ImageBitmap?>) {
    // The replacer is obtained before the empty check, so this call runs even when no layer is
    // re-laid out.
    val r = ensureReplacer(replacerState, ctx)
    if (edited.isEmpty()) {
        statusState.value = "字体映射已保存（${m.size} 条），之后改字按映射排版"
        // Only the status and version counter change on this path; session, bitmap and preview
        // state are left untouched.
        versionState.intValue++
        return
    }
    // Each layer is replaced with its own current text, so the wording stays the same and only the
    // layout under the new mapping changes; the label carries the layer count.
    applyEdit(scope, sessionState, busyState, statusState, retryState, bitmapState, previewState,
        versionState, "按新字体映射重排 ${edited.size} 个改过的文字层") { s ->
        edited.forEach { s.replace(it, s.currentText(it), r) }
    }
}
