package com.talrito.app.ui

import android.content.Context
import android.graphics.Paint
import com.talrito.app.export.BatchPlan
import com.talrito.app.text.AndroidTextReplacer
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

internal fun applyRow(
    s: PsdTextSession,
    sig: List<LayerRef>,
    num: List<LayerRef>,
    row: BatchPlan.Row,
    rp: AndroidTextReplacer,
): String? {
    val notes = ArrayList<String>()
    // Notes are prefixed with the layer name only when more than one layer is replaced, so they
    // can be told apart.
    val many = sig.size + num.size > 1
    fun put(r: LayerRef, v: String) {
        s.replace(r, v, rp)
        s.note?.let { notes.add(if (many) r.layer.name + "：" + it else it) }
        // Clear the note so the next replace doesn't report it again.
        s.note = null
    }
    if (row.name.isNotEmpty()) sig.forEach { put(it, row.name) }
    // Numbers go to layers in order. With 3 layers and numbers [1,2,3,4,5], the layers get "1",
    // "2" and "3 4 5". A layer whose value is null keeps its text.
    num.forEachIndexed { i, r -> numValue(num, i, row)?.let { put(r, it) } }
    return if (notes.isEmpty()) null else notes.joinToString("；")
}

// The last number layer takes all remaining numbers, joined by spaces.
private fun numValue(num: List<LayerRef>, i: Int, row: BatchPlan.Row): String? =
    if (i < num.lastIndex) row.numbers.getOrNull(i)
    else row.numbers.drop(i).ifEmpty { null }?.joinToString(" ")
// ══════════════════════════ 预设 & 预检 ══════════════════════════

private fun loadPresets(ctx: Context): List<Preset> {
    val s = ctx.getSharedPreferences("batch", Context.MODE_PRIVATE).getString("presets", null)
        ?: return emptyList()
    // Any parse failure drops every preset. An unknown kind falls back to JPEG, and a missing size
    // becomes 0.
    return runCatching {
        val a = JSONArray(s)
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Preset(
                o.getString("name"), o.getString("text"),
                runCatching { BatchKind.valueOf(o.optString("kind")) }.getOrDefault(BatchKind.JPEG),
                o.optInt("size", 0),
            )
        }
    }.getOrDefault(emptyList())
}

private fun savePresets(ctx: Context, ps: List<Preset>) {
    val a = JSONArray()
    for (p in ps) a.put(
        JSONObject().put("name", p.name).put("text", p.text)
            .put("kind", p.kind.name).put("size", p.size)
    )
    ctx.getSharedPreferences("batch", Context.MODE_PRIVATE)
        .edit().putString("presets", a.toString()).apply()
}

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
    val missing = fonts.filter { !rp.fonts.has(it) && rp.fonts.mapped(it) == null }
    if (missing.isNotEmpty()) {
        warns.add(
            "要换的文字层缺字体 ${missing.joinToString("、")}，会用系统替代字体" +
                "（可先导入字体或设字体映射）"
        )
    }
    // A character counts as missing if any font used by the target layers lacks its glyph.
    val devFonts = fonts.map { Paint().apply { typeface = rp.fonts.get(it) } }

    val shrinks = ArrayList<String>()
    val badNames = ArrayList<String>()
    val shortNums = ArrayList<String>()
    val nameCount = HashMap<String, Int>()
    for (row in rows) {
        val base = BatchPlan.baseName(template, row.label)
        // Counted across all rows to find repeated output file names.
        nameCount[base] = (nameCount[base] ?: 0) + 1
        var scale = 1.0
        val overflow = LinkedHashSet<String>()

        fun fit(r: LayerRef, v: String) {
            val (sc, ov) = s.fitCheck(r, v, rp)
            // The row's scale is the smallest scale across all its layers.
            scale = min(scale, sc); if (ov) overflow.add(r.layer.name)
        }

        if (row.name.isNotEmpty()) sig.forEach { fit(it, row.name) }
        else if (sig.isNotEmpty()) badNames.add(row.label)
        num.forEachIndexed { i, r -> numValue(num, i, row)?.let { fit(r, it) } }

        val pct = (scale * 100).roundToInt()
        // An overflow error takes precedence, so an overflowing row is not also listed as shrunk.
        when {
            overflow.isNotEmpty() -> errs.add(
                "「${row.label}」太长：缩到 $pct% 仍超出画布（${overflow.size} 个图层：" +
                        "${overflow.joinToString("、")}）"
            )
            // The 0.999 margin keeps scales that are nearly 1 from counting as a shrink.
            scale < 0.999 -> shrinks.add("${row.label}（${pct}%）")
        }
        if (num.isNotEmpty() && row.numbers.size < num.size) shortNums.add(row.label)

        // characters that at least one of the used fonts cannot draw
        val txt = row.name + row.numbers.joinToString("")
        val missGlyph = txt.filter { c ->
            !c.isWhitespace() && devFonts.any { !it.hasGlyph(c.toString()) }
        }.toSet().joinToString("")
        if (missGlyph.isNotEmpty())
            errs.add("「${row.label}」里的「$missGlyph」没有字体能显示，会变成方框")
    }

    fun brief(l: List<String>) =
        l.take(8).joinToString("、") + if (l.size > 8) " 等" else ""
    if (shrinks.isNotEmpty())
        warns.add("${shrinks.size} 行文字偏长会自动缩小：${brief(shrinks)}")
    if (badNames.isNotEmpty())
        warns.add("${badNames.size} 行没有署名，署名层保持原样：${brief(badNames)}")
    if (shortNums.isNotEmpty())
        warns.add("${shortNums.size} 行数字不够 ${num.size} 个，多出的数字层保持原样：${brief(shortNums)}")
    nameCount.filterValues { it > 1 }.forEach { (base, n) ->
        warns.add("文件名「$base」重复 $n 次（相册会自动加序号）")
    }
    return Check(errs, warns)
}
