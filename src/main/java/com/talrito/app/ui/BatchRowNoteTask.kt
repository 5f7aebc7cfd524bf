/*
 * Applies one row to the session in place and returns only that row's note.
 */
package com.talrito.app.ui

import com.talrito.app.export.BatchPlan
import com.talrito.app.text.AndroidTextReplacer

/** 单行原地套用，返回这一行的备注。 */
class BatchRowNoteTask(
    private val session: PsdTextSession,
    private val sigNow: List<LayerRef>,
    private val numNow: List<LayerRef>,
    private val row: BatchPlan.Row,
    private val replacer: AndroidTextReplacer,
) {
    /**
     * No mark or reset here, so the row's changes stay in the session.
     */
    fun run(): String? = applyRow(session, sigNow, numNow, row, replacer)
}
