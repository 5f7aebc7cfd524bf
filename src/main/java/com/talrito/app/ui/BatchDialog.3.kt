package com.talrito.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.talrito.app.export.BatchPlan
import com.talrito.app.text.AndroidTextReplacer
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Signs every row of the batch in the background, collects the results and updates the dialog state.
private fun run(
        names: List<BatchPlan.Row>,
        sigRefs: List<LayerRef>,
        numRefs: List<LayerRef>,
        zipDir: File,
        scope: CoroutineScope,
        kind: MutableState<BatchKind>,
        size: MutableIntState,
        zipFlag: MutableState<Boolean>,
        zipFiles: MutableState<List<File>>,
        getReplacer: suspend () -> AndroidTextReplacer,
        session: PsdTextSession,
        onStatus: (String) -> Unit,
        progress: MutableState<String?>,
        frac: MutableState<Float>,
        ctx: Context,
        template: String,
        results: MutableState<List<BatchResult>>,
        job: MutableState<Job?>,
    ) {
    val k = kind.value
    val sz = size.intValue
    // Only PNG or JPEG batches with zipping on get a directory, emptied first so the final listing
    // holds only this batch's files.
    val zd = zipDir.takeIf { zipFlag.value && (k == BatchKind.PNG || k == BatchKind.JPEG) }?.also {
        it.deleteRecursively()
        it.mkdirs()
    }
    zipFiles.value = emptyList()
    val j = scope.launch {
        val out = ArrayList<BatchResult>()
        val t0 = System.nanoTime()
        try {
            val rp = getReplacer()
            for ((i0, row) in names.withIndex()) {
                val i = i0 + 1
                val name = row.label
                ensureActive()
                progress.value = "第 $i/${names.size} 个：$name"
                // Set before the row runs, so row 3 of 10 shows 0.2.
                frac.value = i0.toFloat() / names.size
                val m = session.mark()
                try {
                    val note = withContext(Dispatchers.Default) { session.note(sigRefs, numRefs, row, rp) }
                    val f = withContext(Dispatchers.Default) { session.process(ctx, k, sz, template, name, zd) }
                    out.add(BatchResult(name, f, null, note = note))
                } catch (e: Throwable) {
                    // Rethrow cancellation so it ends the whole batch and reports as cancelled
                    // instead of being recorded as one row's failure.
                    if (e is CancellationException) throw e
                    out.add(BatchResult(name, null, e.message ?: e.toString()))
                } finally {
                    // Runs even on failure or cancellation, rolling the session back to the mark
                    // so one row's edits never carry into the next.
                    session.reset(m)
                }
            }
            // Integer division truncates; 2.9 s shows as 2.
            onStatus("批量署名完成：${out.count { it.file != null }}/${names.size} 张，${(System.nanoTime() - t0) / 1_000_000_000} 秒")
        } catch (_: CancellationException) {
            onStatus("批量署名已取消：已存 ${out.count { it.file != null }} 张")
        } catch (e: Throwable) {
            onStatus("批量署名失败：$e")
        } finally {
            results.value = out
            progress.value = null
            job.value = null
            frac.value = 0f
            // In finally, so files saved before a cancel or failure are still offered; with no
            // directory this is empty.
            zipFiles.value = zd?.listFiles()?.sortedBy { it.name }.orEmpty()
        }
    }
    job.value = j
}
