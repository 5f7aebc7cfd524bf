/*
 * Replaces a text layer's wording by parsing its text model and rendering the old text. The render
 * is compared with the decoded original alpha to find an offset, and the new text is then redrawn
 * with that offset under the original mask. Pixel comparison goes through alphaAt in document
 * coordinates, which feeds inkBox and the overlap score that calibrate climbs on. replaceFit adds
 * a bounds check and binary-searches a smaller scale when the new text overflows.
 */
package com.talrito.psd

/** 文本图层的「读-改-按模型重绘」操作。 */
object TextOps {

    /**
     * Returns 0 outside the layer bounds; a null or too-short alpha array yields -1, which masks
     * to 255, so missing alpha counts as opaque.
     */
    fun alphaAt(l: Layer, p: LayerPixels, x: Int, y: Int): Int {
        if (x < l.left || y < l.top || x >= l.right || y >= l.bottom) return 0
        val i = (y - l.top) * l.width + (x - l.left)
        return (p.a?.getOrNull(i) ?: -1).toInt() and 0xff
    }

    /** 墨迹包围盒（[x0,y0,x1,y1)），无则 null。 */
    fun inkBox(l: Layer, p: LayerPixels, thr: Int = 64): IntArray? {
        var x0 = Int.MAX_VALUE; var y0 = Int.MAX_VALUE
        var x1 = Int.MIN_VALUE; var y1 = Int.MIN_VALUE
        // Scans every layer pixel; maxima become exclusive on return, so a single inked pixel at
        // (5,7) gives [5,7,6,8].
        for (y in l.top until l.bottom) for (x in l.left until l.right)
            if (alphaAt(l, p, x, y) >= thr) {
                if (x < x0) x0 = x; if (x > x1) x1 = x
                if (y < y0) y0 = y; if (y > y1) y1 = y
            }
        return if (x1 < x0) null else intArrayOf(x0, y0, x1 + 1, y1 + 1)
    }

    /**
     * Sums per-pixel min alpha over per-pixel max alpha across the union of both bounds; identical
     * or both fully transparent layers score 1.0.
     */
    fun iou(l: Layer, po: LayerPixels, c: Layer, pc: LayerPixels): Double {
        val ux0 = minOf(l.left, c.left); val uy0 = minOf(l.top, c.top)
        val ux1 = maxOf(l.right, c.right); val uy1 = maxOf(l.bottom, c.bottom)
        var smin = 0L; var smax = 0L
        for (y in uy0 until uy1) for (x in ux0 until ux1) {
            val a = alphaAt(l, po, x, y); val b = alphaAt(c, pc, x, y)
            smin += minOf(a, b).toLong(); smax += maxOf(a, b).toLong()
        }
        return if (smax == 0L) 1.0 else smin.toDouble() / smax
    }

    fun calibrate(l: Layer, po: LayerPixels, m: TextModel, orig: IntArray?, ours: IntArray?,
                  sh: TextShaper, ra: TextRaster): DoubleArray {
        val guess = TextCalib.offset(m, orig, ours)
        val lay = TextLayout.layout(m, sh)
        // Layout is computed once and only the offset varies, so scores are memoised per offset
        // because neighbouring steps revisit points.
        val cache = HashMap<Pair<Double, Double>, Double>()
        fun score(dx: Double, dy: Double): Double {
            val key = Pair(dx, dy)
            return cache.getOrPut(key) {
                val c = ra.render(l, TextLayoutResult(m.withOffset(dx, dy), lay.lines))
                iou(l, po, c, c.pixelOverride!!)
            }
        }
        var best = doubleArrayOf(0.0, 0.0); var bs = score(0.0, 0.0)
        // The guess is snapped to the 0.5 grid, so 1.3 becomes round(2.6)/2 = 1.5, and it is only
        // kept if it beats the unshifted render.
        val g = doubleArrayOf(Math.round(guess[0] * 2) / 2.0, Math.round(guess[1] * 2) / 2.0)
        if (score(g[0], g[1]) > bs) { bs = score(g[0], g[1]); best = g }
        var improv = true; var iter = 0  // 以 0.5 步长爬山，最多 12 轮
        while (improv && iter < 12) {
            improv = false; iter++
            for (d in listOf(0.5 to 0.0, -0.5 to 0.0, 0.0 to 0.5, 0.0 to -0.5)) {
                val s = score(best[0] + d.first, best[1] + d.second)
                // A step must gain more than 1e-4, so flat regions end the climb.
                if (s > bs + 1e-4) { bs = s; best = doubleArrayOf(best[0] + d.first, best[1] + d.second); improv = true }
            }
        }
        return best
    }

    /** 把文本图层 l 的内容改成 newText（解析模型、校准、按新文字重绘，继承原遮罩）。 */
    fun replace(dec: Renderer, l: Layer, newText: String, sh: TextShaper, ra: TextRaster): Layer {
        val m = TextModels.parse(l.text ?: error("not a text layer")) ?: error("no text model")
        val po = dec.pixels(l)
        val base = ra.render(l, TextLayout.layout(m, sh))
        // Calibration uses the unchanged text, so the offset aligns the renderer with the original
        // before being applied to the new text.
        val off = calibrate(l, po, m, inkBox(l, po), inkBox(base, base.pixelOverride!!), sh, ra)
        val nm = m.withText(newText).withOffset(off[0], off[1])
        val c = ra.render(l, TextLayout.layout(nm, sh))
        c.mask = l.mask // 沿用原遮罩
        // Keeps the rendered colour and alpha but takes mask data from the decoded original.
        val p = c.pixelOverride!!; c.pixelOverride = LayerPixels(c, p.r, p.g, p.b, p.a, po.mask)
        return c
    }

    /** fit-to-bbox 结果：新图层、实际 scale、是否缩到最小仍溢出。 */
    class FitResult(val layer: Layer, val scale: Double, val overflow: Boolean)

    /** 二分搜索版替换：scale=1 优先；超 bbox → 二分到不溢出
     *  （最小 minScale）；缩到底仍溢出 overflow=true。溢出判定=渲染墨迹出允许范围。 */
    fun replaceFit(dec: Renderer, l: Layer, newText: String, sh: TextShaper, ra: TextRaster,
                   docW: Int, docH: Int, minScale: Double = 0.3): FitResult {
        val m = TextModels.parse(l.text ?: error("not a text layer")) ?: error("no text model")
        val po = dec.pixels(l)
        val orig = inkBox(l, po)
        val base = ra.render(l, TextLayout.layout(m, sh))
        val off = calibrate(l, po, m, orig, inkBox(base, base.pixelOverride!!), sh, ra)
        val nm = m.withText(newText).withOffset(off[0], off[1])
        /**
         * For a 1000×800 document the margin is 16px, and it never drops below 2px.
         */
        val mg = maxOf(2, (minOf(docW, docH) * 0.02).toInt())

        // 允许范围：文档四边内缩 mg；原墨迹已超出处以原墨迹为界
        val lim = intArrayOf(minOf(mg, orig?.get(0) ?: mg), minOf(mg, orig?.get(1) ?: mg),
            maxOf(docW - mg, orig?.get(2) ?: 0), maxOf(docH - mg, orig?.get(3) ?: 0))
        fun build(s: Double): Layer = ra.render(l, TextLayout.layout(
            if (s < 1.0) nm.withScale(s) else nm, sh))
        fun fits(c: Layer): Boolean {
            val b = inkBox(c, c.pixelOverride!!) ?: return true // 无可见内容？不判溢出
            return !(b[0] < lim[0] || b[1] < lim[1] || b[2] > lim[2] || b[3] > lim[3])
        }
        fun done(c: Layer, s: Double, over: Boolean): FitResult {
            c.mask = l.mask; val p = c.pixelOverride!!
            c.pixelOverride = LayerPixels(c, p.r, p.g, p.b, p.a, po.mask)
            return FitResult(c, s, over)
        }
        val full = build(1.0)
        if (fits(full)) return done(full, 1.0, false)
        val low = build(minScale)
        /**
         * When even minScale overflows, that render is returned flagged as overflow.
         */
        if (!fits(low)) return done(low, minScale, true)
        var lo = minScale; var hi = 1.0
        var best = low
        /**
         * lo always fits and hi never does; seven halvings leave a gap of (1-minScale)/128, about
         * 0.0055 at 0.3.
         */
        repeat(7) { // 在 minScale..1.0 间二分 7 轮
            val mid = (lo + hi) / 2
            val c = build(mid)
            if (fits(c)) { lo = mid; best = c } else hi = mid
        }
        return done(best, lo, false)
    }
}
