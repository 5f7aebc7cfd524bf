package com.talrito.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.talrito.app.export.BatchPlan
import kotlin.math.max

@Composable
private fun BatchDialogContent(
    saveZip: (List<Pair<String, ByteArray>>, String) -> Unit,
    template: String,
    running: Boolean,
    badges: List<BatchPlan.Row>,
    parsed: BatchPlan.Rows,
    numRefs: List<LayerRef>,
    sigRefs: List<LayerRef>,
    hasPsd: Boolean,
    validCheck: Check?,
    results: List<BatchResult>?,
    zipFiles: List<Pair<String, ByteArray>>,
    session: PsdTextSession,
    planState: MutableState<Map<String, Role>>,
    previewState: MutableState<ImageBitmap?>,
    listTextState: MutableState<String>,
    previewIdxState: MutableIntState,
    ctx: Context,
    exportsState: MutableState<List<ExportPreset>>,
    hasAnim: Boolean,
    outFormatState: MutableState<BatchKind>,
    outLongState: MutableIntState,
    doPreview: () -> Unit,
    progress: String?,
    previewNote: String?,
    packZipState: MutableState<Boolean>,
    frac: Float,
) {
    // These delegates let the lambdas below write straight into the hoisted state.
    var plan by planState
    var preview by previewState
    var listText by listTextState
    var previewIdx by previewIdxState
    var exports by exportsState
    var outFormat by outFormatState
    var outLong by outLongState
    var packZip by packZipState
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A non-null results list switches the dialog from the editor to the run summary.
        if (results != null) {
            // A result counts as produced only when it has a file. The failure count is the rest,
            // for example 10 results with 8 files reads "失败 2 个".
            val good = results.count { r -> r.file != null }
            Text(
                (if (zipFiles.isNotEmpty()) "已生成 $good 张，点下面「保存 ZIP」选位置" else "已存进相册「修图」文件夹 $good 张") +
                    (if (good < results.size) "，失败 ${results.size - good} 个" else ""),
                style = MaterialTheme.typography.titleSmall,
            )
            if (zipFiles.isNotEmpty()) {
                Button({ saveZip(zipFiles, template) }) {
                    Text("保存 ZIP（${zipFiles.size} 张）")
                }
            }
            results.filter { r -> (r.error != null) }
                .forEach { r ->
                    Text("✗ ${r.name}：${r.error}", color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall)
                }
            results.filter { r -> (r.note != null) }
                .forEach { r ->
                    Text("⚠ ${r.name}：${r.note}", style = MaterialTheme.typography.bodySmall)
                }
            // all() is true on an empty list, so an empty results list also shows this message.
            if (results.all { (it.note == null && it.error == null) }) {
                Text("全部正常，没有文字需要缩小。",
                    style = MaterialTheme.typography.bodySmall)
            }
        } else {
            Text("每个文字层换成什么（已按图层自动选好）", style = MaterialTheme.typography.titleSmall)
            // The height cap matters because this scrolls inside the outer verticalScroll. Compose
            // rejects nested same-direction scrolling under unbounded height, so capping at 200.dp
            // keeps the inner list measurable.
            Column(Modifier.heightIn(max = 200.dp).verticalScroll(rememberScrollState())) {
                for (ref in session.textLayers) {
                    Column(Modifier.padding(vertical = 2.dp)) {
                        // The label is the first 16 characters of the layer's original text, with
                        // newlines flattened to spaces, followed by the layer title.
                        Text(session.originalText(ref).replace('\n', ' ').take(16) + "  " + ref.title,
                            style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                            for (r in Role.entries) {
                                // Layers with no entry in plan count as SKIP.
                                val selected = plan[ref.key] ?: Role.SKIP
                                if (selected == r)
                                    // The selected role has a no-op click, so it needs no running
                                    // guard.
                                    Button({}, contentPadding = PaddingValues(horizontal = 10.dp)) { Text(r.title) }
                                else
                                    OutlinedButton({ plan = plan + (ref.key to r); preview = null },
                                        enabled = !running, contentPadding = PaddingValues(horizontal = 10.dp)) { Text(r.title) }
                            }
                        }
                    }
                }
            }
            // Editing the list restarts preview at the first row and drops the now-stale preview
            // image.
            OutlinedTextField(value = listText, onValueChange = { listText = it; previewIdx = 0; preview = null },
                modifier = Modifier.fillMaxWidth(), enabled = !running,
                label = { Text("名单") }, maxLines = 8, minLines = 4)
            Text("共 ${badges.size} 行" +
                (if (parsed.duplicates > 0) "，去掉重复 ${parsed.duplicates} 个" else "") +
                (if (parsed.truncated > 0) "，超出 200 个的 ${parsed.truncated} 个不做" else ""),
                style = MaterialTheme.typography.bodySmall)

            Text("预设（名单+格式+尺寸）", style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The name comes from the current count, for example "预设 3" when two presets
                // exist. The list is persisted right after the in-memory update.
                TextButton({ val n = "预设 ${exports.size + 1}"; exports = exports +
                    ExportPreset(n, listText, outFormat, outLong); ctx.saveExports(exports) }, enabled = !running) { Text("存当前") }
                exports.forEachIndexed { i, ex ->
                    AssistChip({ listText = ex.text; outFormat = ex.kind; outLong = ex.longSide; previewIdx = 0; preview = null },
                        { Text(ex.name, maxLines = 1) },
                        enabled = !running,
                        trailingIcon = { Text("×", modifier = Modifier.clickable {
                            // A copy is edited and reassigned so the state change is seen, then
                            // the new list is persisted. The index i comes from the current
                            // composition's forEachIndexed.
                            val n = exports.toMutableList(); n.removeAt(i); exports = n; ctx.saveExports(exports)
                        }) },
                    )
                }
            }

            // 所见即所得：挑一行，看这张完整合成图（哪段字被缩了一眼看得见）
            val pi = previewIdx.coerceIn(0, max(0, badges.size - 1))
            // The index is clamped because previewIdx can outlive a shorter list. With 3 rows and
            // previewIdx 7, pi becomes 2. With no rows the range is 0..0, so coerceIn does not
            // throw and getOrNull returns null.
            badges.getOrNull(pi)?.let { row ->
                Text("这一行识别为：${if (row.name.isNotEmpty()) "署名「${row.name}」" else "无署名"}" +
                    (if (row.numbers.isNotEmpty()) "，数字「${row.numbers.joinToString("」「")}」" else "，无数字"),
                    style = MaterialTheme.typography.bodySmall)
            }
            // Rows carrying numbers while numRefs is empty would have those numbers dropped, so
            // this warns.
            if (numRefs.isEmpty() && badges.any { it.numbers.isNotEmpty() } ) {
                Text("⚠ 名单里有数字，但没有文字层设成「数字」，数字会被忽略",
                    color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // The same applies to names when sigRefs is empty.
            if (sigRefs.isEmpty() && badges.any { it.name.isNotEmpty() } ) {
                Text("⚠ 名单里有名字，但没有文字层设成「署名」，名字会被忽略",
                    color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // Row navigation needs both rows to show and a PSD to render them on.
            if (badges.isNotEmpty() && hasPsd) {
                // 上一行 / 预览当前行 / 下一行
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // previewIdx is set before doPreview runs and is clamped so it never drops
                    // below 0.
                    TextButton({ previewIdx = (pi - 1).coerceAtLeast(0); doPreview() }, enabled = !running) {
                        Text("上一行")
                    }
                    TextButton(doPreview, enabled = !running) {
                        Text("预览第 ${pi + 1}/${badges.size} 行")
                    }
                    // The upper clamp keeps the index at the last row, badges.size - 1.
                    TextButton({ previewIdx = (pi + 1).coerceAtMost(badges.size - 1); doPreview() }, enabled = !running) {
                        Text("下一行")
                    }
                }
            }
            preview?.let { Image(bitmap = it, contentDescription = null,
                modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp).background(Color(0xFFDDDDDD)),
                contentScale = ContentScale.Fit) }
            previewNote?.let { Text("⚠ $it", style = MaterialTheme.typography.bodySmall) }

            Text("格式", style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The full BatchKind set is offered only when hasAnim. Otherwise the chips are
                // limited to JPEG and PNG.
                if (hasAnim) BatchKind.entries.forEach { k ->
                    FilterChip(outFormat == k, { outFormat = k },
                        { Text(k.label) }, enabled = !running)
                } else listOf(BatchKind.JPEG, BatchKind.PNG).forEach { k ->
                    FilterChip(outFormat == k, { outFormat = k },
                        { Text(k.label) }, enabled = !running)
                }
            }
            // The ZIP option appears only for PNG and JPEG. packZip keeps its value while hidden.
            if (outFormat == BatchKind.PNG || outFormat == BatchKind.JPEG) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(packZip, { packZip = it }, enabled = !running)
                    Text("打包成一个 ZIP（不存相册）", style = MaterialTheme.typography.bodySmall)
                }
            }
            Text("尺寸（长边）", style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (size in listOf(2048, 1600, 1280, 1024)) {
                    FilterChip(outLong == size, { outLong = size },
                        { Text("$size") }, enabled = !running) }
            }
            validCheck?.let { v ->
                if (v.clean) Text("✓ 出图前检查通过：${badges.size} 行都能放下",
                    style = MaterialTheme.typography.bodySmall)
                else {
                    Text("出图前检查：${v.problems.size} 个问题、${v.warnings.size} 条提醒",
                        style = MaterialTheme.typography.titleSmall)
                    // At most 15 problems are listed. With 20, fifteen lines appear and then "…还有
                    // 5 个问题".
                    v.problems.take(15).forEach {
                        Text("✗ $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                    if (v.problems.size > 15) Text("…还有 ${v.problems.size - 15} 个问题",
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    // Warnings use the same 15-line cap.
                    v.warnings.take(15).forEach {
                        Text("⚠ $it", style = MaterialTheme.typography.bodySmall)
                    }
                    if (v.warnings.size > 15) Text("…还有 ${v.warnings.size - 15} 条提醒",
                        style = MaterialTheme.typography.bodySmall)
                }
            }
            progress?.let {
                Text(it, style = MaterialTheme.typography.bodySmall)
                // A positive frac gives a determinate bar. At 0 the bar is indeterminate.
                if (frac > 0f) LinearProgressIndicator(progress = { frac }, modifier = Modifier.fillMaxWidth())
                else LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
