package com.talrito.app.ui

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.talrito.app.export.BatchPlan
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private fun saveZipAction(saveZip: (List<File>, String) -> Unit, template: String, zipFiles: MutableState<List<File>>) {
            saveZip(readZipFiles(zipFiles), template + "_批量_${readZipFiles(zipFiles).size}张.zip")
        }

private fun selectRole(l: LayerRef, r: Role, roles: MutableState<Map<String, Role>>, preview: MutableState<ImageBitmap?>) {
                // Clearing the preview forces a fresh render with the new role.
                writeRoles(roles, readRoles(roles) + (l.key to r)); writePreview(preview, null)
            }


@Composable
private fun FlowRowScope.presetRow(
    names: List<BatchPlan.Row>, ctx: Context, running: Boolean, presets: MutableState<List<Preset>>,
    hasAnim: Boolean, text: MutableState<String>, kind: MutableState<BatchKind>,
    size: MutableIntState, pi: MutableIntState, preview: MutableState<ImageBitmap?>,
) {
    readPresets(presets).forEach { p ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton({ applyPreset(p, hasAnim, text, kind, size, pi, preview) }, enabled = !running,
                contentPadding = PaddingValues(horizontal = 8.dp)) { Text(p.name) }
            TextButton({ deletePreset(p, ctx, presets) }, enabled = !running, contentPadding = PaddingValues(0.dp)) {
                Icon(Icons.Default.Close, "删除", Modifier.size(12.dp))
            }
        }
    }
    // 套装：以列表里第 1 个称呼命名保存；≥8 套时顶掉最旧
    if (names.isNotEmpty()) TextButton({ savePreset(names, ctx, text, kind, size, presets) }, enabled = !running) {
        Icon(Icons.Default.Add, null, Modifier.size(12.dp))
        Text("存套装", style = MaterialTheme.typography.labelSmall)
    }
}

private fun applyPreset(
    p: Preset, hasAnim: Boolean, text: MutableState<String>, kind: MutableState<BatchKind>,
    size: MutableIntState, pi: MutableIntState, preview: MutableState<ImageBitmap?>,
) {
    writeText(text, p.text)
    // 没有动画图层时，动图格式退回 JPEG
    writeKind(kind, if ((p.kind == BatchKind.GIF || p.kind == BatchKind.MP4) && !hasAnim) BatchKind.JPEG else p.kind)
    // The preview index restarts at 0 and the cached preview is cleared, so no render from the old
    // settings stays on screen.
    writeSize(size, p.size); writePi(pi, 0); writePreview(preview, null)
}

private fun deletePreset(p: Preset, ctx: Context, presets: MutableState<List<Preset>>) {
    // The reduced list is written to storage straight away, so the deletion persists.
    writePresets(presets, readPresets(presets) - p); savePresets(ctx, readPresets(presets))
}

private fun savePreset(
    names: List<BatchPlan.Row>, ctx: Context, text: MutableState<String>, kind: MutableState<BatchKind>,
    size: MutableIntState, presets: MutableState<List<Preset>>,
) {
    // With three rows this gives the first label's first 6 characters followed by "等3人".
    val n = names[0].label.take(6) + if (names.size > 1) "等${names.size}人" else ""
    writePresets(presets,
        (listOf(Preset(n, readText(text), readKind(kind), readSize(size))) + readPresets(presets).filterNot { it.name == n }).take(8))
    savePresets(ctx, readPresets(presets))
}

private fun prevPreview(
    names: List<BatchPlan.Row>, scope: CoroutineScope, pi: MutableIntState, replacer: (String) -> String,
    progress: MutableState<Float>, s: PsdTextSession, sigRefs: List<Any?>, numRefs: List<Any?>,
    preview: MutableState<ImageBitmap?>, previewNote: MutableState<String?>, job: MutableState<Job?>,
) {
    // Adding names.size before the modulo keeps the index non-negative when stepping back from 0.
    // With 5 rows and index 0, (0 - 1 + 5) % 5 = 4, the last row. An empty list would divide by
    // zero.
    writePi(pi, (readPi(pi) - 1 + names.size) % names.size)
    doPreview(names, scope, pi, replacer, progress, s, sigRefs, numRefs, preview, previewNote, job)
}

@Composable
private fun RowScope.previewLabel(names: List<BatchPlan.Row>, pi: MutableIntState) {
    // coerceIn keeps the label in range if the index is stale after the list shrinks. It still
    // needs at least one row.
    Text("预览：${names[readPi(pi).coerceIn(0, names.size - 1)].label}")
}

private fun nextPreview(
    names: List<BatchPlan.Row>, scope: CoroutineScope, pi: MutableIntState, replacer: (String) -> String,
    progress: MutableState<Float>, s: PsdTextSession, sigRefs: List<Any?>, numRefs: List<Any?>,
    preview: MutableState<ImageBitmap?>, previewNote: MutableState<String?>, job: MutableState<Job?>,
) {
    // Wraps past the last row back to 0. With 5 rows, index 4 becomes 0.
    writePi(pi, (readPi(pi) + 1) % names.size)
    doPreview(names, scope, pi, replacer, progress, s, sigRefs, numRefs, preview, previewNote, job)
}
