/*
 * Holds the arguments for one export of the current session and runs exportOne with them,
 * returning its String result.
 */
package com.talrito.app.ui

import android.content.Context

import com.talrito.app.export.BatchPlan

import java.io.File

/** 导出：按模板和名字算出文件名，导出当前 session 的一份。 */
class BatchExportTask(
    private val context: Context,
    private val session: PsdTextSession,
    private val kind: BatchKind,
    private val size: Int,
    private val template: String,
    private val name: String,
    private val file: File?,
) {
    /**
     * BatchPlan.baseName builds the base file name from template and name before exportOne runs.
     */
    suspend fun run(): String = exportOne(
        context, session, kind, size,
        BatchPlan.baseName(template, name), file,
    )
}
