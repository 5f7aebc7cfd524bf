package com.talrito.app.ui

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// The selected option is a filled button whose click does nothing; the others select themselves.
@Composable
private fun FlowRowScope.kindButtons(
    hasAnim: Boolean, running: Boolean, kind: MutableState<BatchKind>,
) {
    BatchKind.entries.forEach { k ->
        if ((k == BatchKind.GIF || k == BatchKind.MP4) && !hasAnim) return@forEach
        if (k == kindOf(kind)) {
            Button(onClick = {}) { Text(k.title) }
        } else {
            OutlinedButton(
                onClick = { setKind(kind, k) }, enabled = !running,
            ) { Text(k.title) }
        }
    }
}

@Composable
private fun FlowRowScope.sizeButtons(running: Boolean, size: MutableIntState) {
    // Value 0 is the original-size option; the other entries use their number as the label.
    listOf(0 to "原尺寸", 2048 to "2048", 1080 to "1080", 720 to "720").forEach { (v, n) ->
        if (v == sizeOf(size)) {
            Button(onClick = {}) { Text(n) }
        } else {
            OutlinedButton(onClick = { setSize(size, v) }, enabled = !running) { Text(n) }
        }
    }
}

@Composable
private fun checkButton(
    validCheck: Check?, nowKey: Pair<*, *>, names: List<String>, sigRefs: List<Any?>, numRefs: List<Any?>,
    scope: CoroutineScope, replacer: suspend () -> AndroidTextReplacer, session: PsdTextSession,
    template: String, onStatus: (String) -> Unit, zipDir: File, ctx: Context, running: Boolean,
    usable: Boolean, results: MutableState<List<BatchResult>?>, progress: MutableState<Float>,
    check: MutableState<Check?>, checkKey: MutableState<Pair<*, *>?>, job: MutableState<Job?>,
    kind: MutableState<BatchKind>, size: MutableIntState, zip: MutableState<File?>,
    zipFiles: MutableState<List<File>>, frac: MutableState<Float>,
) {
    // Once results exist, clearing them is the only action, so a finished batch must be dismissed
    // before another check or run.
    if (results.value != null) {
        TextButton(onClick = { setResults(results, null) }) { Text("关闭") }
    } else if (validCheck == null) {
        TextButton(
            onClick = {
                doCheck(nowKey, names, sigRefs, numRefs, scope, replacer, onStatus, progress,
                    session, template, check, checkKey, job, zipDir, kind, size, zip, zipFiles, frac, ctx, results)
            },
            enabled = !running && names.isNotEmpty() && usable,
        ) { Text("检查并出图（${names.size}）") }
    } else {
        TextButton(
            onClick = {
                runBatch(names, sigRefs, numRefs, zipDir, scope, kind, size, zip, zipFiles,
                    replacer, session, onStatus, progress, frac, ctx, template, results, job)
            },
            enabled = !running && names.isNotEmpty() && usable,
        ) { Text((if (validCheck.clean) "开始出图" else "仍然出图") + "（${names.size}）") }
    }
}

// While a batch is running this cancels it; otherwise it closes the dialog.
private fun closeOrCancel(running: Boolean, onClose: () -> Unit, job: MutableState<Job?>) {
    if (running) {
        // Cancelling leaves the dialog open, and a null job makes this click do nothing.
        job.value?.cancel()
    } else onClose()
}
