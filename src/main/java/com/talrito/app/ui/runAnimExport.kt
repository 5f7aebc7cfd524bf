/*
 * Exports the session's animation as the given kind, renders each frame at the current size
 * setting and writes a per-frame progress label.
 */
package com.talrito.app.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.talrito.app.export.AnimExport

/** 导出动画，逐帧更新进度文字。 */
internal suspend fun runAnimExport(
    ctx: Context, kind: AnimExport.Kind, session: PsdTextSession, anim: PsdTextSession.Anim,
    size: MutableIntState, exporting: MutableState<String?>
): String {
    // Only the last extension is removed: "a.b.psd" gives "a.b", and a name without a dot stays
    // whole.
    val base = session.name.substringBeforeLast('.')
    return AnimExport.export(ctx, kind, base, anim.count, anim.delayCs, anim.loop,
        { k -> toBitmap(anim.render(k), size.intValue) },
        { n -> exporting.value = "${kind.title} 第 $n/${anim.count} 帧" },
    )
}
