/*
 * Models a text layer as CR-separated text with per-range character and paragraph styles, plus a
 * transform and layout data. Lookups return the run that covers an index. The with-methods build
 * new models: withText rebuilds both run lists, and the others change only the transform.
 */
package com.talrito.psd

import kotlin.math.abs
import kotlin.math.sqrt

class TextModel(
    val text: String,                 // CR 分段文本
    val styles: List<StyleRun>,
    val paras: List<ParaRun>,
    val vertical: Boolean,
    val box: DoubleArray?,
    val transform: DoubleArray,       // 6 仿射 [sx, ry, rx, sy, tx, ty]
    val antiAlias: Int,
    val warpStyle: String?,
    val boundingBox: DoubleArray?,
    val bounds: DoubleArray?,
    val fonts: List<String>) {

    /**
     * An index outside every run gets the last run's style; an empty list throws.
     */
    fun styleAt(i: Int): TextStyle =
        styles.firstOrNull { i >= it.start && i < it.end }?.style ?: styles.last().style
    fun paraAt(i: Int): ParaStyle =
        paras.firstOrNull { i >= it.start && i < it.end }?.style ?: paras.last().style

    /**
     * 改文字：公共前后缀判原区间，中段取原区间内覆盖最多的样式，前后缀保持原样式；
     * 段落按 '\r' 重建，超出原段落数的沿用最后一段样式。
     */
    fun withText(newText: String): TextModel {
        val t = newText.replace("\r\n", "\r").replace('\n', '\r')
        val old = text
        var pre = 0
        while (pre < old.length && pre < t.length && old[pre] == t[pre]) pre++
        var suf = 0
        // The bounds keep the suffix from overlapping the prefix in either string. For example,
        // old "abcd" and new "abXd" give pre 2 and suf 1.
        while (suf < old.length - pre && suf < t.length - pre &&
               old[old.length - 1 - suf] == t[t.length - 1 - suf]) suf++
        val r0 = pre; val r1 = old.length - suf   // old 贡献区间 [r0,r1)；t 中段 [pre, t.length-suf)
        // With r0 2 and r1 3, the run that overlaps [2,3) the most styles "X". Turning "ab" into
        // "aXb" gives r0 = r1 = 1, so the style comes from styleAt(0).
        val midStyle = if (r1 > r0)
            styles.map { it to minOf(it.end, r1) - maxOf(it.start, r0) }
                .filter { it.second > 0 }.maxByOrNull { it.second }?.first?.style
                ?: styleAt(r0)
        else if (r0 > 0) styleAt(r0 - 1) else styleAt(0)   // 纯插入承接左邻，无左邻继承右邻

        val runs = ArrayList<StyleRun>()
        // Merges a run into the previous one only when the two are contiguous and share the same
        // style instance, so the per-character calls collapse.
        fun add(s: Int, e: Int, st: TextStyle) { if (e > s) { val l = runs.lastOrNull(); if (l != null && l.style === st && l.end == s) runs[runs.size - 1] = StyleRun(l.start, e, st) else runs.add(StyleRun(s, e, st)) } }
        for (i in 0 until pre) add(i, i + 1, styleAt(i))                  // 前缀
        add(pre, t.length - suf, midStyle)                                // 中段（含插入）
        for (k in 0 until suf) add(t.length - suf + k, t.length - suf + k + 1,
                                   styleAt(old.length - suf + k))         // 后缀
        // Adds one run past the end of the text, matching the last paragraph run; for empty text
        // this is the only run.
        add(t.length, t.length + 1, runs.lastOrNull()?.style ?: midStyle)

        val ps = ArrayList<ParaRun>(); var s = 0; var pi = 0
        val oldParas = paras.map { it.style }
        // Each paragraph covers its trailing separator, so "ab\rc" yields [0,3) and [3,5), and
        // each takes the old paragraph style at the same index.
        for (para in t.split('\r')) { val e = s + para.length + 1; ps.add(ParaRun(s, e, oldParas[minOf(pi, oldParas.size - 1)])); s = e; pi++ }
        return TextModel(t, runs, ps, vertical, box, transform, antiAlias, warpStyle, null, bounds, fonts)
    }

    /**
     * Copies the transform before shifting tx and ty, so the original array is left unchanged.
     */
    fun withOffset(dx: Double, dy: Double): TextModel =
        TextModel(text, styles, paras, vertical, box,
            transform.copyOf().also { it[4] += dx; it[5] += dy }, antiAlias, warpStyle, boundingBox, bounds, fonts)

    /** 变换的线性部分（前 4 项）×s，平移不变；boundingBox 清空。 */
    fun withScale(s: Double): TextModel =
        TextModel(text, styles, paras, vertical, box,
            transform.copyOf().also { for (i in 0..3) it[i] = it[i] * s }, antiAlias, warpStyle,
            null, bounds, fonts)

    /** 文档尺度：最大字号 × 局部变换线性因子。 */
    val docSize: Double
        get() = styles.maxOf { it.style.size } *
            sqrt(abs(transform[0] * transform[3] - transform[1] * transform[2]))
}
