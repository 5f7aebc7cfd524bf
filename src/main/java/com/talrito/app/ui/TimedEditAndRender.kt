/*
 * Applies one edit to a session and renders the result, writing the milliseconds of each phase
 * into the two caller-supplied counters.
 */
package com.talrito.app.ui

import android.graphics.Bitmap
import kotlin.jvm.internal.Ref

// 单次改字：先存检查点，再对“改动阶段”和“渲染阶段”分别计时，返回渲染出的位图。
fun timedEditAndRender(s: PsdTextSession, edit: (PsdTextSession) -> Unit, editMs: Ref.LongRef, renderMs: Ref.LongRef): Bitmap {
    // The checkpoint is taken before the edit, so it holds the state prior to this change.
    s.checkpoint()
    val t0 = System.nanoTime(); edit(s); editMs.element = msSince(t0)
    val t1 = System.nanoTime(); val bmp = s.render(); renderMs.element = msSince(t1)
    return bmp
}
