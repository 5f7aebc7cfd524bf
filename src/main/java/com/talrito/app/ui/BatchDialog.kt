/*
 * Runs a dialog that writes each row of a typed list into chosen text layers of a PSD session and
 * exports one image or animation per row. Each text layer gets a role in a map keyed by layer key,
 * and the name and number layers filtered from it feed precheck, the preview and the per-row
 * tasks. doCheck runs the precheck in the background and stores it with a key made of the list
 * text and the role map, then starts runBatch at once only when nothing was flagged. All dialog
 * state sits in remembered Compose states that the helpers write into. A non-null job means work
 * is running, which disables the inputs and turns the dismiss button into cancel.
 */
package com.talrito.app.ui

import android.content.Context
import android.graphics.Paint
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talrito.app.export.AnimExport
import com.talrito.app.export.BatchPlan
import com.talrito.app.export.ExportFormat
import com.talrito.app.export.ExportSettings
import com.talrito.app.export.Exporter
import com.talrito.app.export.ZipPack
import com.talrito.app.text.AndroidTextReplacer
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Puts the row's name into every name layer and the row's numbers into the number layers in order,
 * with numValue deciding which number each layer gets. Example: sig=[A], num=[B,C], numbers
 * [1,2,3] gives A the name, B "1" and C "2 3". Returns the notes left by the replacements joined
 * with "；", or null when no replacement left a note.
 */
internal fun applyRow(
    s: PsdTextSession,
    sig: List<LayerRef>,
    num: List<LayerRef>,
    row: BatchPlan.Row,
    rp: AndroidTextReplacer,
): String? {
    val notes = ArrayList<String>()
    // Name and number layers are counted together, so a note is prefixed with its layer name only
    // when two or more layers can produce one.
    val many = sig.size + num.size > 1
    // Each replacement's note is read straight after the call and then cleared, so a later layer
    // only reports a note set by its own replace.
    fun put(r: LayerRef, v: String) {
        s.replace(r, v, rp)
        s.note?.let { notes.add(if (many) r.layer.name + "：" + it else it) }
        s.note = null
    }
    // An empty name skips the name layers entirely, so they keep their original text.
    if (row.name.isNotEmpty()) sig.forEach { put(it, row.name) }
    // numValue gives null when the row has too few numbers, and that layer is then left untouched.
    num.forEachIndexed { i, r -> numValue(num, i, row)?.let { put(r, it) } }
    // An empty notes list returns null rather than an empty string, which the result view treats
    // as "no warning".
    return if (notes.isEmpty()) null else notes.joinToString("；")
}

// The last number layer takes all remaining numbers, joined by spaces.
private fun numValue(num: List<LayerRef>, i: Int, row: BatchPlan.Row): String? =
    if (i < num.lastIndex) row.numbers.getOrNull(i)
    else row.numbers.drop(i).ifEmpty { null }?.joinToString(" ")
// ══════════════════════════ 预设 & 预检 ══════════════════════════

private fun loadPresets(ctx: Context): List<Preset> {
    // Presets are stored as one JSON array string under "presets" in the private "batch"
    // preferences. With nothing stored, the list is empty.
    val s = ctx.getSharedPreferences("batch", Context.MODE_PRIVATE).getString("presets", null)
        ?: return emptyList()
    // A failure anywhere in the array, such as bad JSON or a missing name or text, drops every
    // preset and returns an empty list rather than a partial one.
    return runCatching {
        val a = JSONArray(s)
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // optString gives an empty string for an absent kind, valueOf then throws, and the
            // kind falls back to JPEG. A missing size reads as 0.
            Preset(
                o.getString("name"), o.getString("text"),
                runCatching { BatchKind.valueOf(o.optString("kind")) }.getOrDefault(BatchKind.JPEG),
                o.optInt("size", 0),
            )
        }
    }.getOrDefault(emptyList())
}

/**
 * Rewrites the whole array on every call, so callers always pass the full current list. apply()
 * updates the preferences in memory at once and writes to disk in the background.
 */
private fun savePresets(ctx: Context, ps: List<Preset>) {
    val a = JSONArray()
    // The keys written here must match the ones loadPresets reads.
    for (p in ps) a.put(
        JSONObject().put("name", p.name).put("text", p.text)
            .put("kind", p.kind.name).put("size", p.size)
    )
    ctx.getSharedPreferences("batch", Context.MODE_PRIVATE)
        .edit().putString("presets", a.toString()).apply()
}

/**
 * Dry-runs every row against the chosen layers and sorts the findings. Errors are text that still
 * overflows after shrinking and characters no layer font can draw. Warnings are fonts missing on
 * the device, rows that will shrink, rows without a name or with too few numbers, and repeated
 * output file names. Returns both lists as a Check.
 */
internal fun precheck(
    s: PsdTextSession,
    sig: List<LayerRef>,
    num: List<LayerRef>,
    rows: List<BatchPlan.Row>,
    rp: AndroidTextReplacer,
    template: String,
): Check {
    val errs = ArrayList<String>()
    val warns = ArrayList<String>()
    val targets = sig + num

    // fonts missing on device (and no mapping rule) -> worth a mapping hint at most
    val fonts = targets.flatMap { s.fonts(it) }.distinct()
    // A font counts as missing only if the device lacks it and no mapping rule covers it. A mapped
    // font raises no warning here.
    val missing = fonts.filter { !rp.fonts.has(it) && rp.fonts.mapped(it) == null }
    if (missing.isNotEmpty()) {
        warns.add(
            "要换的文字层缺字体 ${missing.joinToString("、")}，会用系统替代字体" +
                "（可先导入字体或设字体映射）"
        )
    }
    // A character counts as missing if a font of a layer it goes into lacks its glyph.
    fun devFonts(refs: List<LayerRef>) = refs.flatMap { s.fonts(it) }.distinct().map { Paint().apply { typeface = rp.fonts.get(it) } }
    // One Paint per distinct font of each group is built once, before the row loop, and reused for
    // every row.
    val sigFonts = devFonts(sig); val numFonts = devFonts(num)
    // A character is kept whenever any paint in the group lacks its glyph, even if another font of
    // the group could draw it. Whitespace is never reported. Repeats survive here and are
    // collapsed later.
    fun miss(ps: List<Paint>, txt: String) = txt.filter { c -> !c.isWhitespace() && ps.any { !it.hasGlyph(c.toString()) } }

    val shrinks = ArrayList<String>()
    val badNames = ArrayList<String>()
    val shortNums = ArrayList<String>()
    // Counts how often each output base name occurs, to warn about rows that would produce the
    // same file name.
    val nameCount = HashMap<String, Int>()
    for (row in rows) {
        val base = BatchPlan.baseName(template, row.label)
        nameCount[base] = (nameCount[base] ?: 0) + 1
        // Starts at 1.0 and ends as the smallest fit scale across all layers of this row.
        var scale = 1.0
        // Keeps each overflowing layer name once, in first-seen order, for the error message.
        val overflow = LinkedHashSet<String>()

        fun fit(r: LayerRef, v: String) {
            // fitCheck returns a pair: the scale the text needs and whether it still overflows at
            // that scale.
            val (sc, ov) = s.fitCheck(r, v, rp)
            scale = min(scale, sc); if (ov) overflow.add(r.layer.name)
        }

        // A row with no name while name layers exist is recorded as nameless, and its name layers
        // are not fit-checked.
        if (row.name.isNotEmpty()) sig.forEach { fit(it, row.name) }
        else if (sig.isNotEmpty()) badNames.add(row.label)
        num.forEachIndexed { i, r -> numValue(num, i, row)?.let { fit(r, it) } }

        // Example: a smallest scale of 0.874 shows as 87%.
        val pct = (scale * 100).roundToInt()
        // Overflow takes precedence over shrinking: an overflowing row is listed only as an error,
        // never also among the shrinks. A scale of 0.999 or more counts as no shrink.
        when {
            overflow.isNotEmpty() -> errs.add(
                "「${row.label}」太长：缩到 $pct% 仍超出画布（${overflow.size} 个图层：" +
                        "${overflow.joinToString("、")}）"
            )
            scale < 0.999 -> shrinks.add("${row.label}（${pct}%）")
        }
        // Only reported when number layers exist. The extra layers then keep their text because
        // numValue returns null for them.
        if (num.isNotEmpty() && row.numbers.size < num.size) shortNums.add(row.label)

        // characters that at least one font of their own layers cannot draw
        val missGlyph = (miss(sigFonts, row.name) + miss(numFonts, row.numbers.joinToString(""))).toSet().joinToString("")
        // The name is checked against the name-layer fonts and the joined numbers against the
        // number-layer fonts. toSet makes each bad character appear once in the message.
        if (missGlyph.isNotEmpty())
            errs.add("「${row.label}」里的「$missGlyph」没有字体能显示，会变成方框")
    }

    // Lists at most 8 labels and appends " 等" when there are more. Example: 10 shrinking rows show
    // the first 8 plus the suffix.
    fun brief(l: List<String>) =
        l.take(8).joinToString("、") + if (l.size > 8) " 等" else ""
    if (shrinks.isNotEmpty())
        warns.add("${shrinks.size} 行文字偏长会自动缩小：${brief(shrinks)}")
    if (badNames.isNotEmpty())
        warns.add("${badNames.size} 行没有署名，署名层保持原样：${brief(badNames)}")
    if (shortNums.isNotEmpty())
        warns.add("${shortNums.size} 行数字不够 ${num.size} 个，多出的数字层保持原样：${brief(shortNums)}")
    // Only names produced more than once are warned about, each with its count.
    nameCount.filterValues { it > 1 }.forEach { (base, n) ->
        warns.add("文件名「$base」重复 $n 次（相册会自动加序号）")
    }
    return Check(errs, warns)
}

// Renders a bitmap or an animation for a session and writes the result to the gallery,
// or to a file in zipDir when one is given.
internal suspend fun exportOne(ctx: Context, s: PsdTextSession, kind: BatchKind, size: Int, base: String, zipDir: File? = null): String {
    // GIF and MP4 go through the animation exporter, and zipDir is not used on that path. Every
    // other kind renders a single still bitmap.
    return if (kind == BatchKind.GIF || kind == BatchKind.MP4) {
        // error() throws IllegalStateException, which runBatch records as that row's failure.
        val a = s.anim() ?: error("没有动画")
        val ak = if (kind == BatchKind.GIF) AnimExport.Kind.GIF else AnimExport.Kind.MP4
        // Frames are rendered one at a time through the render callback and scaled by toBitmap to
        // size. The string returned is whatever AnimExport.export returns.
        AnimExport.export(ctx, ak, base, a.count, a.delayCs, a.loop,
            render = { i -> toBitmap(a.render(i), size) }, onProgress = {})
    } else {
        // Rendering runs on the Default dispatcher, off the main thread.
        val bmp = withContext(Dispatchers.Default) { s.renderBitmap(size) }
        // Only PNG selects PNG. JPEG, the only other kind that reaches this branch, encodes as
        // JPEG.
        val settings = ExportSettings(if (kind == BatchKind.PNG) ExportFormat.PNG else ExportFormat.JPEG)
        // The finally block recycles the bitmap after either output path finishes or throws. Both
        // paths complete their encoding before returning, so nothing uses the bitmap afterwards.
        try {
            if (zipDir == null) {
                Exporter.exportToGallery(ctx, bmp, base, settings)
            } else {
                withContext(Dispatchers.IO) {
                    // The name is passed through safeName and then made unique inside zipDir, so
                    // two rows with the same base name do not overwrite each other's file.
                    val f = ZipPack.unique(zipDir, ZipPack.safeName("$base.${settings.format.ext}"))
                    // The stream is buffered with 64 KiB and closed by use even if encoding
                    // throws. The returned string is a label for the dialog, not a path.
                    FileOutputStream(f).buffered(65536).use { Exporter.encodeTo(bmp, settings, it) }
                    "ZIP 待存：${f.name}"
                }
            }
        } finally { bmp.recycle() }
    }
}

// Signs every row of the batch in the background, collects the results and updates the dialog state.
private fun runBatch(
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
        results: MutableState<List<BatchResult>?>,
        job: MutableState<Job?>,
    ) {
    // Kind and size are read once here, so changing them in the dialog mid-run does not affect the
    // rows still to come.
    val k = kind.value
    val sz = size.intValue
    // ZIP output applies only to still formats with the box ticked. The folder is wiped and
    // recreated so files from an earlier run are not packed again.
    val zd = zipDir.takeIf { zipFlag.value && (k == BatchKind.PNG || k == BatchKind.JPEG) }?.also {
        it.deleteRecursively()
        it.mkdirs()
    }
    // Clearing this first removes the "save ZIP" button left over from an earlier run.
    zipFiles.value = emptyList()
    // Storing the job makes running true for the dialog and lets the cancel button reach it.
    job.value = scope.launch {
        val out = ArrayList<BatchResult>()
        // The elapsed time is later divided down to whole seconds by integer division, so 2.9 s
        // shows as 2.
        val t0 = System.nanoTime()
        try {
            // The replacer is fetched once and shared by every row.
            val rp = getReplacer()
            for ((i0, row) in names.withIndex()) {
                // i is 1-based for display. The fraction below uses the 0-based i0.
                val i = i0 + 1
                val name = row.label
                // Checks for cancellation before each row, so a cancel between rows stops the
                // loop.
                ensureActive()
                progress.value = "第 $i/${names.size} 个：$name"
                // The fraction of rows already done before this one. Example: row 3 of 10 gives
                // 0.2.
                frac.value = i0.toFloat() / names.size
                // Each row starts from the session state saved here. The reset in finally restores
                // it even when the row fails, so one row's text never carries into the next.
                val m = session.mark()
                try {
                    // The row is applied and then exported, both on Default, and the apply step's
                    // note is kept with the result.
                    val note = withContext(Dispatchers.Default) { BatchRowNoteTask(session, sigRefs, numRefs, row, rp).run() }
                    val f = withContext(Dispatchers.Default) { BatchExportTask(ctx, session, k, sz, template, name, zd).run() }
                    out.add(BatchResult(name, f, null, note = note))
                } catch (e: Throwable) {
                    // Cancellation is rethrown so it reaches the outer handler instead of being
                    // recorded as a row failure.
                    if (e is CancellationException) throw e
                    // A failure with no message falls back to the exception's toString.
                    out.add(BatchResult(name, null, e.message ?: e.toString()))
                } finally {
                    session.reset(m)
                }
            }
            // Successes are counted as results with a non-null file.
            onStatus("批量署名完成：${out.count { it.file != null }}/${names.size} 张，${(System.nanoTime() - t0) / 1_000_000_000} 秒")
        } catch (_: CancellationException) {
            onStatus("批量署名已取消：已存 ${out.count { it.file != null }} 张")
        } catch (e: Throwable) {
            onStatus("批量署名失败：$e")
        } finally {
            // Results are published even after cancellation or failure, so the dialog switches to
            // the result view with the rows completed so far.
            results.value = out
            progress.value = null
            job.value = null
            frac.value = 0f
            // Lists whatever files ended up in the ZIP folder, sorted by name. Without a ZIP
            // folder the list is empty and no save button appears.
            zipFiles.value = zd?.listFiles()?.sortedBy { it.name }.orEmpty()
        }
    }
}

/**
 * The dialog body has two modes. When results is non-null it shows the run summary, the ZIP save
 * button, and the per-row errors and notes. Otherwise it shows the setup form: layer roles, the
 * list text, presets, row preview, format, size, check findings and progress.
 */
@Composable
private fun BatchDialogContent(
    saveZip: (List<File>, String) -> Unit,
    template: String,
    running: Boolean,
    names: List<BatchPlan.Row>,
    parsed: BatchPlan.Rows,
    numRefs: List<LayerRef>,
    sigRefs: List<LayerRef>,
    hasPsd: Boolean,
    validCheck: Check?,
    results: List<BatchResult>?,
    zipFiles: List<File>,
    session: PsdTextSession,
    planState: MutableState<Map<String, Role>>,
    previewState: MutableState<ImageBitmap?>,
    listTextState: MutableState<String>,
    previewIdxState: MutableIntState,
    ctx: Context,
    presetsState: MutableState<List<Preset>>,
    hasAnim: Boolean,
    outFormatState: MutableState<BatchKind>,
    outLongState: MutableIntState,
    doPreview: () -> Unit,
    progress: String?,
    previewNote: String?,
    packZipState: MutableState<Boolean>,
    frac: Float,
) {
    // The delegated properties write straight into the caller's states, so changes here are seen
    // by BatchDialog and its helpers.
    var plan by planState
    var preview by previewState
    var listText by listTextState
    var previewIdx by previewIdxState
    var presets by presetsState
    var outFormat by outFormatState
    var outLong by outLongState
    var packZip by packZipState
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (results != null) {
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
            results.filter { r -> r.error != null }
                .forEach { r ->
                    Text("✗ ${r.name}：${r.error}", color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall)
                }
            results.filter { r -> r.note != null }
                .forEach { r ->
                    Text("⚠ ${r.name}：${r.note}", style = MaterialTheme.typography.bodySmall)
                }
            // Also true for an empty result list, in which case the all-clear line shows.
            if (results.all { it.note == null && it.error == null }) {
                Text("全部正常，没有文字需要缩小。",
                    style = MaterialTheme.typography.bodySmall)
            }
        } else {
            Text("每个文字层换成什么（已按图层自动选好）", style = MaterialTheme.typography.titleSmall)
            // The role list is capped at 200 dp and scrolls on its own inside the scrolling
            // column.
            Column(Modifier.heightIn(max = 200.dp).verticalScroll(rememberScrollState())) {
                for (ref in session.textLayers) {
                    Column(Modifier.padding(vertical = 2.dp)) {
                        // Shows the first 16 characters of the layer's original text with line
                        // breaks turned into spaces, followed by the layer title.
                        Text(session.originalText(ref).replace('\n', ' ').take(16) + "  " + ref.title,
                            style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                            for (r in Role.entries) {
                                // A layer missing from the plan counts as SKIP.
                                val selected = plan[ref.key] ?: Role.SKIP
                                if (selected == r)
                                    // The selected role is a filled button with an empty click
                                    // handler. The others call selectRole.
                                    Button({}, contentPadding = PaddingValues(horizontal = 10.dp)) { Text(r.title) }
                                else
                                    OutlinedButton({ selectRole(ref, r, planState, previewState) },
                                        enabled = !running, contentPadding = PaddingValues(horizontal = 10.dp)) { Text(r.title) }
                            }
                        }
                    }
                }
            }
            // Editing the list resets the preview row to the first and drops the preview image,
            // which belonged to the old list.
            OutlinedTextField(value = listText, onValueChange = { listText = it; previewIdx = 0; preview = null },
                modifier = Modifier.fillMaxWidth(), enabled = !running,
                label = { Text("名单") }, maxLines = 8, minLines = 4)
            // The duplicate and over-200 counts come from the parser, and each appears only when
            // non-zero.
            Text("共 ${names.size} 行" +
                (if (parsed.duplicates > 0) "，去掉重复 ${parsed.duplicates} 个" else "") +
                (if (parsed.truncated > 0) "，超出 200 个的 ${parsed.truncated} 个不做" else ""),
                style = MaterialTheme.typography.bodySmall)

            Text("预设（名单+格式+尺寸）", style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The new preset is named from the current count plus one and is saved to
                // preferences immediately.
                TextButton({ val n = "预设 ${presets.size + 1}"; presets = presets +
                    Preset(n, listText, outFormat, outLong); savePresets(ctx, presets) }, enabled = !running) { Text("存当前") }
                presets.forEach { preset ->
                    AssistChip({ applyPreset(preset, hasAnim, listTextState, outFormatState, outLongState, previewIdxState, previewState) },
                        { Text(preset.name, maxLines = 1) },
                        enabled = !running,
                        trailingIcon = { Text("×", modifier = Modifier.clickable {
                            deletePreset(preset, ctx, presetsState)
                        }) },
                    )
                }
            }

            // 所见即所得：挑一行，看这张完整合成图（哪段字被缩了一眼看得见）
            val pi = previewIdx.coerceIn(0, max(0, names.size - 1))
            // Shows how the parser split the previewed row into a name and numbers.
            names.getOrNull(pi)?.let { row ->
                Text("这一行识别为：${if (row.name.isNotEmpty()) "署名「${row.name}」" else "无署名"}" +
                    (if (row.numbers.isNotEmpty()) "，数字「${row.numbers.joinToString("」「")}」" else "，无数字"),
                    style = MaterialTheme.typography.bodySmall)
            }
            // Warns when the list has numbers but no layer is set to take them, in which case
            // those numbers are dropped.
            if (numRefs.isEmpty() && names.any { it.numbers.isNotEmpty() } ) {
                Text("⚠ 名单里有数字，但没有文字层设成「数字」，数字会被忽略",
                    color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            if (sigRefs.isEmpty() && names.any { it.name.isNotEmpty() } ) {
                Text("⚠ 名单里有名字，但没有文字层设成「署名」，名字会被忽略",
                    color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // The step buttons need at least one row, since doPreview returns early on an empty
            // list.
            if (names.isNotEmpty() && hasPsd) {
                // 上一行 / 预览当前行 / 下一行
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The index state is written before doPreview reads it, so the new row is the
                    // one previewed. This button stops at the first row rather than wrapping.
                    TextButton({ previewIdx = (pi - 1).coerceAtLeast(0); doPreview() }, enabled = !running) {
                        Text("上一行")
                    }
                    TextButton(doPreview, enabled = !running) {
                        Text("预览第 ${pi + 1}/${names.size} 行")
                    }
                    // The upper clamp keeps the index at the last row, names.size - 1.
                    TextButton({ previewIdx = (pi + 1).coerceAtMost(names.size - 1); doPreview() }, enabled = !running) {
                        Text("下一行")
                    }
                }
            }
            // The grey background makes transparent parts of the preview visible.
            preview?.let { Image(bitmap = it, contentDescription = null,
                modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp).background(Color(0xFFDDDDDD)),
                contentScale = ContentScale.Fit) }
            previewNote?.let { Text("⚠ $it", style = MaterialTheme.typography.bodySmall) }

            Text("格式", style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The animation kinds are offered only when the session has an animation.
                // Otherwise just JPEG and PNG appear.
                if (hasAnim) BatchKind.entries.forEach { k ->
                    FilterChip(outFormat == k, { outFormat = k },
                        { Text(k.title) }, enabled = !running)
                } else listOf(BatchKind.JPEG, BatchKind.PNG).forEach { k ->
                    FilterChip(outFormat == k, { outFormat = k },
                        { Text(k.title) }, enabled = !running)
                }
            }
            // The ZIP option is shown only for still formats, matching the condition runBatch
            // uses.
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
            // A check is shown only while it still matches the current list and roles.
            validCheck?.let { v ->
                if (v.clean) Text("✓ 出图前检查通过：${names.size} 行都能放下",
                    style = MaterialTheme.typography.bodySmall)
                else {
                    Text("出图前检查：${v.problems.size} 个问题、${v.warnings.size} 条提醒",
                        style = MaterialTheme.typography.titleSmall)
                    // Up to 15 problems and 15 warnings are listed, and the rest are summarised
                    // with a count.
                    v.problems.take(15).forEach {
                        Text("✗ $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                    if (v.problems.size > 15) Text("…还有 ${v.problems.size - 15} 个问题",
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    v.warnings.take(15).forEach {
                        Text("⚠ $it", style = MaterialTheme.typography.bodySmall)
                    }
                    if (v.warnings.size > 15) Text("…还有 ${v.warnings.size - 15} 条提醒",
                        style = MaterialTheme.typography.bodySmall)
                }
            }
            progress?.let {
                Text(it, style = MaterialTheme.typography.bodySmall)
                // The bar is determinate once frac is above zero. During the first row, and during
                // checks and previews, frac is 0 and the bar is indeterminate.
                if (frac > 0f) LinearProgressIndicator(progress = { frac }, modifier = Modifier.fillMaxWidth())
                else LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * Suggests a file name made of the template, "_批量_" and the number of files, then "张.zip".
 */
private fun saveZipAction(saveZip: (List<File>, String) -> Unit, template: String, zipFiles: MutableState<List<File>>) {
            saveZip(zipFiles.value, template + "_批量_${zipFiles.value.size}张.zip")
        }

/**
 * Builds a new map rather than mutating the old one. The new map also changes nowKey, which
 * invalidates any earlier check.
 */
private fun selectRole(l: LayerRef, r: Role, roles: MutableState<Map<String, Role>>, preview: MutableState<ImageBitmap?>) {
                roles.value = roles.value + (l.key to r); preview.value = null
            }


/**
 * Draws one button per preset to apply it, plus a small close button to delete it. The save button
 * is shown only when the list has rows, because savePreset reads the first row.
 */
@Composable
private fun FlowRowScope.presetRow(
    names: List<BatchPlan.Row>, ctx: Context, running: Boolean, presets: MutableState<List<Preset>>,
    hasAnim: Boolean, text: MutableState<String>, kind: MutableState<BatchKind>,
    size: MutableIntState, pi: MutableIntState, preview: MutableState<ImageBitmap?>,
) {
    presets.value.forEach { p ->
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

/**
 * Loads the preset's list, kind and size, and restarts the preview at the first row with no image.
 */
private fun applyPreset(
    p: Preset, hasAnim: Boolean, text: MutableState<String>, kind: MutableState<BatchKind>,
    size: MutableIntState, pi: MutableIntState, preview: MutableState<ImageBitmap?>,
) {
    text.value = p.text
    // 没有动画图层时，动图格式退回 JPEG
    kind.value = if ((p.kind == BatchKind.GIF || p.kind == BatchKind.MP4) && !hasAnim) BatchKind.JPEG else p.kind
    size.intValue = p.size; pi.intValue = 0; preview.value = null
}

/**
 * List minus removes the first entry equal to p, and the shortened list is saved at once.
 */
private fun deletePreset(p: Preset, ctx: Context, presets: MutableState<List<Preset>>) {
    presets.value = presets.value - p; savePresets(ctx, presets.value)
}

/**
 * The new preset goes first. Any older preset with the same name is dropped, and the list is cut
 * to 8, which loses the entries at the end.
 */
private fun savePreset(
    names: List<BatchPlan.Row>, ctx: Context, text: MutableState<String>, kind: MutableState<BatchKind>,
    size: MutableIntState, presets: MutableState<List<Preset>>,
) {
    // Example: labels "Alexandra", "Bo", "Cy" give "Alexan等3人". A single row gives just its first
    // 6 characters.
    val n = names[0].label.take(6) + if (names.size > 1) "等${names.size}人" else ""
    presets.value =
        (listOf(Preset(n, text.value, kind.value, size.intValue)) + presets.value.filterNot { it.name == n }).take(8)
    savePresets(ctx, presets.value)
}

private fun prevPreview(
    names: List<BatchPlan.Row>, scope: CoroutineScope, pi: MutableIntState, replacer: suspend () -> AndroidTextReplacer,
    progress: MutableState<String?>, s: PsdTextSession, sigRefs: List<LayerRef>, numRefs: List<LayerRef>,
    preview: MutableState<ImageBitmap?>, previewNote: MutableState<String?>, job: MutableState<Job?>,
) {
    // Adding names.size keeps the left side non-negative, because Kotlin's % keeps the sign of the
    // dividend. Example: index 0 of 5 wraps to 4. Only reachable with a non-empty list, which
    // rules out dividing by zero.
    pi.intValue = (pi.intValue - 1 + names.size) % names.size
    doPreview(names, scope, pi, replacer, progress, s, sigRefs, numRefs, preview, previewNote, job)
}

@Composable
private fun RowScope.previewLabel(names: List<BatchPlan.Row>, pi: MutableIntState) {
    // Clamps an index left over from a longer list. coerceIn would throw with an empty list, but
    // this label is only shown when the list has rows.
    Text("预览：${names[pi.intValue.coerceIn(0, names.size - 1)].label}")
}

private fun nextPreview(
    names: List<BatchPlan.Row>, scope: CoroutineScope, pi: MutableIntState, replacer: suspend () -> AndroidTextReplacer,
    progress: MutableState<String?>, s: PsdTextSession, sigRefs: List<LayerRef>, numRefs: List<LayerRef>,
    preview: MutableState<ImageBitmap?>, previewNote: MutableState<String?>, job: MutableState<Job?>,
) {
    // Example: index 4 of 5 wraps to 0.
    pi.intValue = (pi.intValue + 1) % names.size
    doPreview(names, scope, pi, replacer, progress, s, sigRefs, numRefs, preview, previewNote, job)
}

// The selected option is a filled button whose click does nothing; the others select themselves.
@Composable
private fun FlowRowScope.kindButtons(
    hasAnim: Boolean, running: Boolean, kind: MutableState<BatchKind>,
) {
    BatchKind.entries.forEach { k ->
        if ((k == BatchKind.GIF || k == BatchKind.MP4) && !hasAnim) return@forEach
        if (k == kind.value) {
            Button(onClick = {}) { Text(k.title) }
        } else {
            OutlinedButton(
                onClick = { kind.value = k }, enabled = !running,
            ) { Text(k.title) }
        }
    }
}

@Composable
private fun FlowRowScope.sizeButtons(running: Boolean, size: MutableIntState) {
    // The value 0 is labelled "original size", and each value is written to the size state as is.
    listOf(0 to "原尺寸", 2048 to "2048", 1080 to "1080", 720 to "720").forEach { (v, n) ->
        if (v == size.intValue) {
            Button(onClick = {}) { Text(n) }
        } else {
            OutlinedButton(onClick = { size.intValue = v }, enabled = !running) { Text(n) }
        }
    }
}

/**
 * The confirm button has three states. With results shown it closes them and returns to the form.
 * With no valid check it runs the check. With a check that is still valid it starts the batch,
 * labelled differently when the check found problems.
 */
@Composable
private fun checkButton(
    validCheck: Check?, nowKey: Pair<*, *>, names: List<BatchPlan.Row>, sigRefs: List<LayerRef>, numRefs: List<LayerRef>,
    scope: CoroutineScope, replacer: suspend () -> AndroidTextReplacer, session: PsdTextSession,
    template: String, onStatus: (String) -> Unit, zipDir: File, ctx: Context, running: Boolean,
    usable: Boolean, results: MutableState<List<BatchResult>?>, progress: MutableState<String?>,
    check: MutableState<Check?>, checkKey: MutableState<Pair<*, *>?>, job: MutableState<Job?>,
    kind: MutableState<BatchKind>, size: MutableIntState, zip: MutableState<Boolean>,
    zipFiles: MutableState<List<File>>, frac: MutableState<Float>,
) {
    if (results.value != null) {
        // Clearing results brings back the setup form and keeps the list, roles and check.
        TextButton(onClick = { results.value = null }) { Text("关闭") }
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
    // Cancelling only signals the job. The job's own finally block then clears the job state.
    if (running) {
        job.value?.cancel()
    } else onClose()
}

// 预检在后台跑：全部通过就直接出图；有问题先列出来，等用户再点「仍然出图」
private fun doCheck(
    nowKey: Pair<*, *>, names: List<BatchPlan.Row>, sigRefs: List<LayerRef>, numRefs: List<LayerRef>,
    scope: CoroutineScope, replacer: suspend () -> AndroidTextReplacer, onStatus: (String) -> Unit,
    progress: MutableState<String?>, session: PsdTextSession, template: String, check: MutableState<Check?>,
    checkKey: MutableState<Pair<*, *>?>, job: MutableState<Job?>, zipDir: File, kind: MutableState<BatchKind>,
    size: MutableIntState, zip: MutableState<Boolean>, zipFiles: MutableState<List<File>>,
    frac: MutableState<Float>, ctx: Context, results: MutableState<List<BatchResult>?>,
) {
    // The check runs on Default. A cancelled or failed check yields null, which stores no check
    // and starts nothing.
    job.value = scope.launch {
        progress.value = "出图前检查 ${names.size} 行…"
        val c = try {
            val rp = replacer()
            withContext(Dispatchers.Default) { BatchCheckTask(session, sigRefs, numRefs, names, rp, template).run() }
        } catch (_: CancellationException) {
            null
        } catch (e: Throwable) {
            onStatus("出图前检查失败：${explainError(e)}"); null
        } finally { progress.value = null; job.value = null }
        if (c == null) return@launch
        // Saving the key ties this check to the list text and roles it was run with. Any later
        // change makes validCheck null again.
        check.value = c; checkKey.value = nowKey
        // A clean check starts the batch straight away. Otherwise the findings are shown and the
        // user must press again.
        if (c.clean) runBatch(names, sigRefs, numRefs, zipDir, scope, kind, size, zip, zipFiles,
            replacer, session, onStatus, progress, frac, ctx, template, results, job)
    }
}

// 预览当前行：套用、渲染、复原，session 不留改动
private fun doPreview(
    names: List<BatchPlan.Row>, scope: CoroutineScope, pi: MutableIntState, replacer: suspend () -> AndroidTextReplacer,
    progress: MutableState<String?>, s: PsdTextSession, sigRefs: List<LayerRef>, numRefs: List<LayerRef>,
    preview: MutableState<ImageBitmap?>, previewNote: MutableState<String?>, job: MutableState<Job?>,
) {
    // The index is clamped to the list, and an empty list returns without starting anything.
    val row = names.getOrNull(pi.intValue.coerceIn(0, max(0, names.size - 1))) ?: return
    job.value = scope.launch {
        progress.value = "预览：${row.label}"
        try {
            val rp = replacer()
            // The preview task returns the image together with any note, and both replace the
            // previous preview.
            val (img, note) = withContext(Dispatchers.Default) { BatchPreviewTask(s, sigRefs, numRefs, row, rp).run() }
            preview.value = img; previewNote.value = note
        } catch (_: CancellationException) {
        } catch (e: Throwable) {
            preview.value = null; previewNote.value = "预览失败：${explainError(e)}"
        } finally { progress.value = null; job.value = null }
    }
}

/** 批量署名：每个文字层选角色，一行一个名单，预检后逐行出图到相册或 ZIP。 */
@Composable
internal fun BatchDialog(
    session: PsdTextSession,
    replacer: suspend () -> AndroidTextReplacer,
    onStatus: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Everything below is remembered state shared by the helper functions through parameters.
    val ctx = LocalContext.current
    // Coroutines launched in this scope run on Main and are cancelled when the dialog leaves
    // composition.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // 文件名主干：PSD 名去掉扩展名
    val template = session.name.substringBeforeLast('.')
    // The ZIP staging folder lives in the app cache and is emptied at the start of each ZIP run.
    val zipDir = remember { File(ctx.cacheDir, "batch_zip") }
    // 按图层类型自动选好角色
    val planState = remember(session) {
        mutableStateOf(session.textLayers.associate {
            it.key to when (session.kindOf(it)) { "署名" -> Role.SIGN; "数字" -> Role.NUM; else -> Role.SKIP }
        })
    }
    val previewState = remember { mutableStateOf<ImageBitmap?>(null) }
    val previewNote = remember { mutableStateOf<String?>(null) }
    val listTextState = remember { mutableStateOf("") }
    val previewIdxState = remember { mutableIntStateOf(0) }
    // Presets are read from preferences once, when the dialog first composes.
    val presets = remember { mutableStateOf(loadPresets(ctx)) }
    val kind = remember { mutableStateOf(BatchKind.JPEG) }
    val size = remember { mutableIntStateOf(2048) }
    val packZip = remember { mutableStateOf(false) }
    val results = remember { mutableStateOf<List<BatchResult>?>(null) }
    val zipFiles = remember { mutableStateOf<List<File>>(emptyList()) }
    val progress = remember { mutableStateOf<String?>(null) }
    val frac = remember { mutableStateOf(0f) }
    val job = remember { mutableStateOf<Job?>(null) }
    val check = remember { mutableStateOf<Check?>(null) }
    val checkKey = remember { mutableStateOf<Pair<*, *>?>(null) }
    // Derived on each composition from the job slot shared by checks, previews and batches.
    val running = job.value != null
    val hasAnim = session.animTitle != null

    // The list is parsed again only when its text changes.
    val parsed = remember(listTextState.value) { BatchPlan.parseRows(listTextState.value) }
    val names = parsed.rows
    val plan = planState.value
    // Filtering in session layer order means numbers fill the number layers in that order.
    val sigRefs = session.textLayers.filter { plan[it.key] == Role.SIGN }
    val numRefs = session.textLayers.filter { plan[it.key] == Role.NUM }
    // 预检只对检查时的名单和角色有效
    val nowKey = listTextState.value to plan
    // A stored check counts only while the current list text and role map equal the ones it was
    // made with.
    val validCheck = check.value?.takeIf { checkKey.value == nowKey }

    // A null uri, from the user backing out of the picker, does nothing. Otherwise the staged
    // files are written to the chosen document.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) scope.launch { saveZip(onStatus, ctx, uri, zipFiles.value) }
    }
    val preview = {
        doPreview(names, scope, previewIdxState, replacer, progress, session, sigRefs, numRefs,
            previewState, previewNote, job)
    }

    // Tapping outside is ignored while work runs. The content's ZIP save callback only opens the
    // document picker with the suggested name, and the files to pack are read from zipFiles when
    // the picker returns.
    AlertDialog(
        onDismissRequest = { if (!running) onDismiss() },
        title = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("批量署名")
                // 常用项固定在顶部：套装、格式和尺寸、逐行预览
                if (results.value == null) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        presetRow(names, ctx, running, presets, hasAnim, listTextState, kind, size, previewIdxState, previewState)
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        kindButtons(hasAnim, running, kind)
                        sizeButtons(running, size)
                    }
                    // The header arrows wrap around the list, unlike the stepping buttons in the
                    // body.
                    if (names.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton({ prevPreview(names, scope, previewIdxState, replacer, progress, session, sigRefs, numRefs,
                            previewState, previewNote, job) }, enabled = !running) { Text("‹") }
                        previewLabel(names, previewIdxState)
                        TextButton({ nextPreview(names, scope, previewIdxState, replacer, progress, session, sigRefs, numRefs,
                            previewState, previewNote, job) }, enabled = !running) { Text("›") }
                    }
                }
            }
        },
        text = {
            BatchDialogContent(
                saveZip = { _, t -> saveZipAction({ _, n -> saveLauncher.launch(n) }, t, zipFiles) },
                template = template, running = running, names = names, parsed = parsed,
                numRefs = numRefs, sigRefs = sigRefs, hasPsd = true, validCheck = validCheck,
                results = results.value, zipFiles = zipFiles.value, session = session,
                planState = planState, previewState = previewState, listTextState = listTextState,
                previewIdxState = previewIdxState, ctx = ctx, presetsState = presets, hasAnim = hasAnim,
                outFormatState = kind, outLongState = size, doPreview = preview, progress = progress.value,
                previewNote = previewNote.value, packZipState = packZip, frac = frac.value,
            )
        },
        confirmButton = {
            checkButton(validCheck, nowKey, names, sigRefs, numRefs, scope, replacer, session, template, onStatus,
                zipDir, ctx, running, sigRefs.isNotEmpty() || numRefs.isNotEmpty(), results, progress, check,
                checkKey, job, kind, size, packZip, zipFiles, frac)
        },
        dismissButton = {
            TextButton({ closeOrCancel(running, onDismiss, job) }) { Text(if (running) "取消" else "关闭") }
        },
    )
}
