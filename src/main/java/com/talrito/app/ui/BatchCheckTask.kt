/*
 * Runs one precheck of every row against the current session and returns its Check, with no
 * export.
 */
package com.talrito.app.ui

import com.talrito.app.export.BatchPlan
import com.talrito.app.text.AndroidTextReplacer

/** 预检：用当前 session 对整张表跑一遍 precheck，不导出。 */
class BatchCheckTask(
    private val session: PsdTextSession,
    private val sigNow: List<LayerRef>,
    private val numNow: List<LayerRef>,
    private val rows: List<BatchPlan.Row>,
    private val replacer: AndroidTextReplacer,
    private val template: String,
) {
    /**
     * Passes every stored argument unchanged to precheck.
     */
    fun run(): Check = precheck(session, sigNow, numNow, rows, replacer, template)
}
