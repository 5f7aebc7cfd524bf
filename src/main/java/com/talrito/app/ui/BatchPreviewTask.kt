/*
 * Builds a preview of one row by applying it to the session in place, rendering, then restoring
 * the session.
 */
package com.talrito.app.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.talrito.app.export.BatchPlan
import com.talrito.app.text.AndroidTextReplacer

/** 预览：原地套用这一行、渲染并带上备注，然后复原。 */
class BatchPreviewTask(
    private val session: PsdTextSession,
    private val sigRefs: List<LayerRef>,
    private val numRefs: List<LayerRef>,
    private val row: BatchPlan.Row,
    private val replacer: AndroidTextReplacer,
) {
    fun run(): Pair<ImageBitmap, String?> {
        // The mark lets the finally block reset the session even if applying or rendering throws.
        val m = session.mark()
        try {
            val note = applyRow(session, sigRefs, numRefs, row, replacer)
            // The bitmap is rendered at 720 and paired with applyRow's note, which may be null.
            return session.renderBitmap(720).asImageBitmap() to note
        } finally { session.reset(m) }
    }
}
