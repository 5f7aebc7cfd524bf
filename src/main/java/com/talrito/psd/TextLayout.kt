/*
 * Turns a styled text model into positioned glyphs grouped into lines, either horizontally or in
 * vertical columns. Each '\r'-separated paragraph becomes per-code-point items, with case and
 * superscript/subscript sizing applied. Runs sharing font, draw size and auto-kerning are then
 * shaped to get advances. Items are split into hard lines on code point 3 and, when a box exists,
 * wrapped to the box body with line-start/line-end character rules. Each line then gets a
 * leading-based position, a justification indent and per-glyph coordinates. The tunables below are
 * read from system properties once, when the object initialises, and stay mutable afterwards.
 */
package com.talrito.psd

object TextLayout {
    /** 首行基线：ascent（默认，取各 run 最大 ascent）/ em（最大字号×0.88）/ cap（最大字号×0.75）/ leading（行距）。
     *  可用 -Dpsd.text.firstBaseline=em|cap|leading 切换。 */
    var firstBaseline: String = System.getProperty("psd.text.firstBaseline") ?: "ascent"

    /** 最后一个字符是否也计入字距：默认 true；
     *  -Dpsd.text.trailingTracking=false 时从行宽中去掉末字距。 */
    var trailingTracking: Boolean = (System.getProperty("psd.text.trailingTracking")
        ?: "true").toBoolean()

    /** 竖排：直立字形在字身 em 框内的基线位置（em 单位），字形 y = 顶 + vertEmBaseline·字号。 */
    var vertEmBaseline = (System.getProperty("psd.text.vEmBase") ?: "0.88").toDouble()
    /** 首列 x：box 模式 = box[2] - 最大字号/2；point 模式 = -vertFirstCol·最大字号（em 单位，负值 = 起点向右） */
    var vertFirstCol = (System.getProperty("psd.text.vFirstCol") ?: "0").toDouble()

    /**
     * Code points in these ranges count as CJK, both for upright vertical glyphs and for allowing
     * a line break between any two characters.
     */
    private fun isCjk(cp: Int): Boolean = cp in 0x2E80..0x9FFF || cp in 0xAC00..0xD7AF
        || cp in 0xF900..0xFAFF || cp in 0xFE30..0xFE4F || cp in 0xFF00..0xFFEF
        || cp in 0x20000..0x2FFFF || cp in 0x3000..0x303F

    /** 竖排直立字形：CJK 字符，且不属于需要旋转的括号/横线类字符。 */
    private fun upright(it: Item): Boolean =
        isCjk(it.cp) && (it.text.isEmpty() || it.text[0] !in V_ROTATE)
    /**
     * Only the first char of an item's text is tested against this set, so a CJK bracket or dash
     * listed here is laid out rotated rather than upright.
     */
    private const val V_ROTATE =
        "（）()「」『』【】〔〕［］[]｛｝{}〈〉《》<>＜＞ー―—–-…‥～~＝=｜|_＿"

    /**
     * 竖排布局：列从右向左排，字符自上而下。各列 x：首列 box 模式 = box[2] - 最大字号/2，
     * point 模式 = -vertFirstCol·最大字号；之后每列左移行距，段首列再减段前距与上段段后距。
     * 列顶 = box[1] + startIndent(+首行缩进) 或 point 模式按对齐方式计算，列底 = box[3] - endIndent。
     */
    private fun layoutVertical(m: TextModel, sh: TextShaper): TextLayoutResult {
        val lines = ArrayList<TextLine>()
        val paraTexts = ArrayList<Pair<Int, String>>()
        var s = 0
        // s tracks each paragraph's offset in the full text, and the +1 skips the '\r' itself:
        // "ab\rc" gives (0,"ab") and (3,"c"), while empty text gives the single pair (0,"").
        for (p in m.text.split('\r')) { paraTexts += s to p; s += p.length + 1 }
        var cx = 0.0
        var prevSpaceAfter = 0.0
        for ((pStart, pText) in paraTexts) {
            val para = m.paraAt(pStart)
            val items = buildItems(m, pStart, pText)
            shape(items, sh)
            for (it in items) if (upright(it))
                // adv was hw·hScale + tracking + kerning, so upright glyphs now step by a full em
                // plus tracking and kerning: for size 20, hw 18, no tracking, adv becomes 20.
                it.adv += (it.drawSize - it.hw * it.style.hScale)
            val hardLines = ArrayList<List<Item>>(); run {
                var cur = ArrayList<Item>()
                for (it in items) if (it.cp == 3) { hardLines += cur; cur = ArrayList() } else cur += it
                hardLines += cur
            }
            val broken = ArrayList<List<Item>>()
            for (hl in hardLines) {
                if (m.box == null) broken += hl else {
                    val bodyLen = m.box[3] - m.box[1] - para.startIndent - para.endIndent
                    // The first-line indent applies only while broken is empty, i.e. to the first
                    // wrapped line of the first hard line.
                    broken += wrap(hl, bodyLen, if (broken.isEmpty()) para.firstLineIndent else 0.0)
                }
            }
            // The style at the paragraph's end position gives empty lines their leading and size.
            val markStyle = m.styleAt(pStart + pText.length)
            for ((li, line) in broken.withIndex()) {
                val first = lines.isEmpty() && li == 0
                val styl = if (line.isEmpty()) listOf(markStyle) else line.map { it.style }
                fun adv(st: TextStyle) = if (st.autoLeading) para.autoLeading * st.size else st.leading
                // Line leading is the largest per-style value: autoLeading 1.2 with sizes 10 and
                // 20 gives 24.
                val lead = styl.drop(1).fold(adv(styl[0])) { r, st -> maxOf(r, adv(st)) }
                val capBox = styl.fold(styl[0].size) { r, st -> maxOf(r, st.size) }
                // The first column sits half the largest size left of the box's right edge. Each
                // later column moves left by the leading, plus spaceBefore and the previous
                // paragraph's spaceAfter on a paragraph's first column.
                if (first) cx = if (m.box == null) -vertFirstCol * capBox
                               else m.box[2] - capBox / 2
                else { cx -= lead; if (li == 0) cx -= para.spaceBefore + prevSpaceAfter }
                // Trailing spaces are left out of the measured length h but are still placed.
                var n = line.size; while (n > 0 && line[n - 1].cp == 32) n--
                var h = 0.0; for (k in 0 until n) h += line[k].adv
                var indent = para.startIndent + if (li == 0) para.firstLineIndent else 0.0
                var just = para.justification
                // Justification codes 3..5 fall back to 0..2 on a paragraph's last line and in
                // point mode; 6 keeps justifying every line in a box.
                if (just in 3..5 && (li == broken.size - 1 || m.box == null)) just -= 3
                if (just == 6 && m.box == null) just = 0
                var extra = 0.0
                if (m.box == null) when (just) {
                    // In point mode the column ends at -endIndent for code 1, and code 2 centres
                    // the text about the indents.
                    1 -> indent = -h - para.endIndent
                    2 -> indent = (-h) / 2 + (indent - para.endIndent) / 2
                } else {
                    val t = m.box[1] + indent
                    val b = m.box[3] - para.endIndent
                    when {
                        just == 1 -> indent = b - h
                        just == 2 -> indent = (t + b - h) / 2
                        // Justified columns start at the top and spread the spare length t..b
                        // minus h between glyphs.
                        just in 3..6 -> { extra = maxOf(0.0, (b - t) - h); indent = t }
                        else -> indent = t
                    }
                }
                // At least 1 avoids dividing by zero; with one glyph the k < n-1 test never adds
                // extra, though the line length still includes it.
                val gaps = maxOf(1, n - 1)
                val glyphs = ArrayList<PlacedGlyph>()
                var y = indent
                for ((k, it) in line.withIndex()) {
                    val ds = it.drawSize
                    val bshift = it.style.baselineShift + it.shift   // 竖排时基线偏移映到 x 方向
                    if (upright(it)) {
                        var gx = cx - it.hw * it.style.hScale / 2 + bshift
                        var gy = y + vertEmBaseline * ds
                        // These four punctuation marks move right half an em and up 0.6 em.
                        if (it.text.isNotEmpty() && it.text[0] in "、。，．") { gx += ds * 0.5; gy -= ds * 0.6 }
                        glyphs += PlacedGlyph(it.index, it.text, gx, gy, it.adv, it.style, ds)
                    } else {
                        glyphs += PlacedGlyph(
                            it.index, it.text,
                            cx - (vertEmBaseline - 0.5) * ds + bshift, y, it.adv, it.style, ds, true)
                    }
                    y += it.adv
                    if (extra > 0 && k < n - 1) y += extra / gaps
                }
                // For vertical lines the column x takes the baseline slot.
                lines += TextLine(glyphs, cx, indent, h + extra)
            }
            // The spaceAfter is added only before the next paragraph's first line.
            prevSpaceAfter = para.spaceAfter
        }
        return TextLayoutResult(m, lines)
    }

    fun layout(m: TextModel, sh: TextShaper): TextLayoutResult {
        if (m.vertical) return layoutVertical(m, sh)
        // baseline stays NaN until the first line assigns it, and then accumulates.
        val lines = ArrayList<TextLine>(); var baseline = Double.NaN; var prevSpaceAfter = 0.0
        val paraTexts = ArrayList<Pair<Int, String>>()
        var s = 0
        for (p in m.text.split('\r')) { paraTexts += s to p; s += p.length + 1 }
        for ((pi, pp) in paraTexts.withIndex()) {
            val (pStart, pText) = pp
            val para = m.paraAt(pStart)
            val items = buildItems(m, pStart, pText)
            shape(items, sh)
            // 段内按硬换行切分，再按盒宽折行
            val hardLines = ArrayList<MutableList<Item>>(); run {
                var cur = ArrayList<Item>()
                for (it in items) if (it.cp == 3) { hardLines += cur; cur = ArrayList() } else cur += it
                hardLines += cur
            }
            val broken = ArrayList<List<Item>>()
            for (hl in hardLines) {
                if (m.box == null) broken += hl
                else {
                    val bodyW = m.box[2] - m.box[0] - para.startIndent - para.endIndent
                    broken += wrap(hl, bodyW, if (broken.isEmpty()) para.firstLineIndent else 0.0)
                }
            }
            val markStyle = m.styleAt(pStart + pText.length)
            for ((li, line) in broken.withIndex()) {
                val isFirst = lines.isEmpty() && li == 0
                val styl = if (line.isEmpty()) listOf(markStyle) else line.map { it.style }
                fun styleAdv(st: TextStyle) = if (st.autoLeading) para.autoLeading * st.size else st.leading
                val lead = styl.drop(1).fold(styleAdv(styl[0])) { r, st -> maxOf(r, styleAdv(st)) }
                if (isFirst) {
                    baseline = if (m.box == null) 0.0 else {
                        // 首行基线 = box 顶 + 按 firstBaseline 选取的量（默认取各 run 自身字号下的最大 ascent）
                        val baseAsc = sh.ascent(styl[0].font, styl[0].size)
                        val asc = styl.drop(1).fold(baseAsc) { r, st -> maxOf(r, sh.ascent(st.font, st.size)) }
                        // In box mode the first baseline sits below the box top. For max size 20,
                        // "em" gives 17.6, "cap" 15 and "leading" the line leading; any other
                        // value takes the largest shaper ascent.
                        m.box[1] + (when (firstBaseline) {
                            "leading" -> lead; "em" -> styl.fold(styl[0].size) { r, st -> maxOf(r, st.size) } * 0.88
                            "cap" -> styl.fold(styl[0].size) { r, st -> maxOf(r, st.size) } * 0.75
                            else -> asc
                        })
                    }
                } else {
                    // Following lines add the leading, plus the spacing between paragraphs on a
                    // paragraph's first line.
                    baseline += lead + if (li == 0) (para.spaceBefore + prevSpaceAfter) else 0.0
                }
                // 测宽（忽略行尾空格）
                var n = line.size; while (n > 0 && line[n - 1].cp == 32) n--
                var w = 0.0; for (k in 0 until n) w += line[k].adv
                // Drops the last counted glyph's tracking: tracking 50 at size 20 removes 1.0.
                if (!trailingTracking && n > 0) w -= line[n - 1].style.tracking / 1000.0 * line[n - 1].style.size
                // 缩进/对齐
                var indent = para.startIndent + if (li == 0) para.firstLineIndent else 0.0
                val lastLine = li == broken.size - 1
                var just = para.justification
                // The same fallback of justification codes as in vertical layout.
                if (just in 3..5 && (lastLine || m.box == null)) just -= 3
                if (just == 6 && m.box == null) just = 0
                var extra = 0.0
                if (m.box == null) {
                    when (just) {
                        1 -> indent = -w - para.endIndent
                        2 -> indent = (-w) / 2 + (indent - para.endIndent) / 2
                        else -> {}
                    }
                } else {
                    // In box mode indent becomes absolute from the box's left edge, and right is
                    // the inner right limit.
                    indent = m.box[0] + indent
                    val right = m.box[2] - para.endIndent
                    when {
                        just == 1 -> indent = right - w
                        just == 2 -> indent = (indent + right - w) / 2
                        // Justified lines keep their left indent and distribute right − indent −
                        // w.
                        just in 3..6 -> extra = maxOf(0.0, (right - (indent)) - w)
                        else -> {}
                    }
                }
                // 摆放
                val spaces = (0 until n).count { line[it].cp == 32 }
                // Spare width goes only to spaces when the line has any; otherwise it is spread
                // between characters.
                val gaps = if (spaces > 0) spaces else maxOf(1, n - 1)
                val glyphs = ArrayList<PlacedGlyph>()
                var x = indent
                for ((k, it) in line.withIndex()) {
                    // Positive baselineShift and superscript shift raise the glyph by lowering y.
                    glyphs += PlacedGlyph(it.index, it.text, x, baseline - it.style.baselineShift - it.shift, it.adv, it.style, it.drawSize)
                    x += it.adv
                    // 行内有空格时额外间距只加在空格后，否则均分到每个字符后
                    if (extra > 0 && k < n - 1 && (spaces == 0 || it.cp == 32)) x += extra / gaps
                }
                lines += TextLine(glyphs, baseline, indent, w + extra)
            }
            prevSpaceAfter = para.spaceAfter
        }
        return TextLayoutResult(m, lines)
    }

    /**
     * cp keeps the source code point even when text was uppercased. hw and adv are filled in by
     * shape, and vertical layout raises adv further for upright glyphs.
     */
    private class Item(val index: Int, val text: String, val cp: Int, val style: TextStyle, val drawSize: Double, val shift: Double, var adv: Double = 0.0, var hw: Double = 0.0)

    /**
     * Builds one item per code point, with index as the offset into the whole model text.
     */
    private fun buildItems(m: TextModel, pStart: Int, pText: String): List<Item> {
        val items = ArrayList<Item>(); var i = 0
        while (i < pText.length) {
            val cp = pText.codePointAt(i); val n = Character.charCount(cp)
            val st = m.styleAt(pStart + i)
            // 小型大写字母 / 全部大写：把小写映到大写；小型大写字母额外缩到 70%
            var s = String(Character.toChars(cp)); var size = st.size
            when (st.fontCaps) {
                // Small caps shrinks only characters that change when uppercased: 'a' becomes 'A'
                // at 70%, while 'A' stays full size.
                1 -> { if (s != s.uppercase()) { s = s.uppercase(); size *= 0.7 } }
                2 -> s = s.uppercase()
            }
            // 上/下标：缩到 58.3%，偏移 33.3% 字号（正=上标，负=下标）
            var shift = 0.0
            // Super/subscript shrink the draw size and shift by a third of the undisturbed size:
            // size 12 draws at 6.996, shifted 3.996.
            when (st.fontBaseline) { 1 -> { size *= 0.583; shift = st.size * 0.333 } 2 -> { size *= 0.583; shift = -st.size * 0.333 } }
            items += Item(pStart + i, s, cp, st, size, shift)
            i += n
        }
        return items
    }

    /**
     * Items are shaped in runs of equal font, drawSize and autoKerning, so a kerning-aware shaper
     * sees neighbouring characters together.
     */
    private fun shape(items: List<Item>, sh: TextShaper) {
        var s = 0
        while (s < items.size) {
            // 延续段同字体+同字号+同 autoKern
            var e = s + 1
            while (e < items.size && items[e].style.font == items[s].style.font && items[e].drawSize == items[s].drawSize
                && items[e].style.autoKerning == items[s].style.autoKerning) e++
            val str = StringBuilder(); val offs = IntArray(e - s)
            // offs records each item's start in the joined string, because uppercasing can make
            // one item's text longer than one char.
            for (k in s until e) { offs[k - s] = str.length; str.append(items[k].text) }
            val adv = sh.advances(items[s].style.font, items[s].drawSize, str.toString(), items[s].style.autoKerning)
            for (k in s until e) {
                val it = items[k]
                var w = 0.0
                // advances are read per UTF-16 char; entries past the array count as 0.
                for (j in offs[k - s] until offs[k - s] + it.text.length) w += if (j < adv.size) adv[j] else 0.0
                // Kerning comes from the next item's style, even across a run boundary, and is
                // added to this item's advance.
                val kerning = if (k + 1 < items.size) items[k + 1].style.size * (items[k + 1].style.kerning / 1000.0) else 0.0
                it.hw = w  // 未缩放的字形 advance 宽（竖排居中用）
                // Tracking scales with the style size, not the reduced drawSize.
                it.adv = w * it.style.hScale + it.style.tracking / 1000.0 * it.style.size + kerning
            }
            s = e
        }
    }

    /**
     * Needs k ≥ 1. Forbidden line-start characters on b and forbidden line-end characters on a
     * veto first. Then space→non-space allows a break, and so does CJK on either side; anything
     * else, such as within a Latin word, does not.
     */
    private fun canBreakBefore(items: List<Item>, k: Int): Boolean {
        val a = items[k - 1]; val b = items[k]
        // 禁则：行首禁止字符 / 行末禁止字符
        val NO_START = "、。，．・：；？！ー―’”）〕］｝〉》」』】ヽヾゝゞ々ぁぃぅぇぉっゃゅょゎァィゥェォッャュョヮヵヶ゛゜?!)]},.:;℃℉¢％‰…"
        val NO_END = "‘“（〔［｛〈《「『【([{￥＄£＠§〒＃"
        if (b.text.isNotEmpty() && b.text[0] in NO_START) return false
        if (a.text.isNotEmpty() && a.text[0] in NO_END) return false
        if (a.cp == 32 && b.cp != 32) return true
        if (isCjk(a.cp) || isCjk(b.cp)) return true   // CJK 字间可断（含标点）
        return false
    }

    /**
     * Greedy wrap: with width 100 and CJK items of 30, three fit (90) and the fourth overflows,
     * cutting at break point 3.
     */
    private fun wrap(items: List<Item>, width: Double, firstIndent: Double): List<List<Item>> {
        val out = ArrayList<List<Item>>(); var start = 0; var indent = firstIndent
        while (start < items.size) {
            var w = 0.0; var lastBreak = -1; var cut = items.size
            for (k in start until items.size) {
                val it = items[k]
                if (k > start && canBreakBefore(items, k)) lastBreak = k
                // 空格本身不触发溢出折行
                val isSpace = it.cp == 32
                // k > start guarantees each line at least one item; without an earlier break point
                // it cuts at k and so splits a word.
                if (!isSpace && it.adv + w > (width - indent) + 1e-6 && k > start) {
                    cut = if (lastBreak > start) lastBreak else k; break
                }
                w += it.adv
            }
            if (cut >= items.size) { out += items.subList(start, items.size); break }
            out += items.subList(start, cut); start = cut
            // 断点处空格折叠（不进入下一行可见内容）
            while (start < items.size && items[start].cp == 32) start++
            indent = 0.0
        }
        // Empty input still yields one empty line, so an empty paragraph takes vertical space.
        if (out.isEmpty()) out.add(emptyList())
        return out
    }
}
