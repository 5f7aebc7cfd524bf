/*
 * Replaces a text layer's content: ensures the text replacer is loaded, times that step, then
 * hands the replace call to applyEdit with a status label.
 */
package com.talrito.app.ui

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import com.talrito.app.text.AndroidTextReplacer

import kotlinx.coroutines.CoroutineScope

/** 改字：先确保替换器已加载，加载耗时超过 5 ms 时写进状态文字。 */
internal suspend fun applyReplaceEdit(
    replacer: MutableState<AndroidTextReplacer?>, ctx: Context, ref: LayerRef,
    text: String, scope: CoroutineScope, session: MutableState<PsdTextSession?>, busy: MutableState<Boolean>,
    status: MutableState<String?>, retry: MutableState<(() -> Unit)?>,
    bitmap: MutableState<Bitmap?>, preview: MutableState<ImageBitmap?>, version: MutableIntState
) {
    // The clock is read just before ensureReplacer, so the measured span covers only the replacer
    // load and not the edit itself.
    val tf = System.nanoTime()
    val r = ensureReplacer(replacer, ctx)
    val fontMs = msSince(tf)
    // A load taking 3 ms leaves the label as "改字"; one taking 40 ms appends the font-table note
    // showing 40.
    val msg = buildString { append("改字"); if (fontMs > 5) append("（首次加载字体表 $fontMs ms）") }
    applyEdit(scope, session, busy, status, retry, bitmap, preview, version, msg) {
        it.replace(ref, text, r)
    }
}
