package com.talrito.psd

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Layer effects rendered from PSD effect descriptors: exterior effects become separate
 * coloured layers, interior effects are painted into a copy of the layer.
 */
object Effects {

    private val MODE = mapOf(
        "Nrml" to "norm", "Mltp" to "mul ", "Scrn" to "scrn", "Ovrl" to "over",
        "SftL" to "sLit", "HrdL" to "hLit", "ClrB" to "idiv", "ClrD" to "div ",
        "Drkn" to "dark", "Lghn" to "lite", "Dfrn" to "diff", "Xclu" to "smud",
        "linearBurn" to "lbrn", "linearDodge" to "lddg", "vividLight" to "vLit",
        "linearLight" to "lLit", "pinLight" to "pLit", "hardMix" to "hMix",
        "subtract" to "fsub", "divide" to "fdiv", "Dslv" to "diss",
        "darkerColor" to "dkCl", "lighterColor" to "lgCl",
        "H   " to "hue ", "Strt" to "sat ", "Clr " to "colr", "Lmns" to "lum ",
    )

    fun mode(m: Map<String, Any?>): String = (m["Md  "] as? String)?.let { MODE[it] } ?: "norm"
    private fun opacity(m: Map<String, Any?>): Float = ((num(m, "Opct") ?: 100.0) / 100.0).toFloat()

    fun color(d: Any?): Rgb {
        val m = d as? Map<String, Any?> ?: return Rgb(0f, 0f, 0f)
        val rf = num(m, "redFloat")
        if (rf != null) return Rgb(rf.toFloat(), (num(m, "greenFloat") ?: 0.0).toFloat(), (num(m, "blueFloat") ?: 0.0).toFloat())
        // Grsc gray is stored as a percentage of ink, so 0 gives white. The Rd/Grn/Bl channels are
        // on 0..255, while the *Float keys are already 0..1.
        return when (m["_class"]) {
            "HSBC" -> hsb((num(m, "H   ") ?: 0.0), (num(m, "Strt") ?: 0.0) / 100, (num(m, "Brgh") ?: 0.0) / 100)
            "Grsc" -> (1 - (num(m, "Gry ") ?: 0.0) / 100).toFloat().let { Rgb(it, it, it) }
            else -> Rgb(((num(m, "Rd  ") ?: 0.0) / 255).toFloat(), ((num(m, "Grn ") ?: 0.0) / 255).toFloat(), ((num(m, "Bl  ") ?: 0.0) / 255).toFloat())
        }
    }

    private fun hsb(h: Double, s: Double, v: Double): Rgb {
        // Hue is wrapped into 0..360 first, so −30 becomes 330, giving hh 5.5 and sector 5.
        val hh = ((h % 360) + 360) % 360 / 60; val i = hh.toInt(); val f = hh - i
        val p = v * (1 - s); val q = v * (1 - s * f); val t = v * (1 - s * (1 - f))
        val (r, g, b) = when (i) { 0 -> Triple(v, t, p); 1 -> Triple(q, v, p); 2 -> Triple(p, v, t); 3 -> Triple(p, q, v); 4 -> Triple(t, p, v); else -> Triple(v, p, q) }
        return Rgb(r.toFloat(), g.toFloat(), b.toFloat())
    }

    /** A single-or-multi effect key → enabled instances, in reverse of their stored order. */
    fun list(fx: Map<String, Any?>, single: String, multi: String): List<Map<String, Any?>> {
        @Suppress("UNCHECKED_CAST")
        val raw = (fx[multi] as? List<Any?>) ?: listOfNotNull(fx[single])
        // A missing "present" counts as present.
        return raw.filterIsInstance<Map<String, Any?>>().filter { it["enab"] == true && it["present"] != false }.reversed()
    }

    /** Single key, multi key and leaf name of every effect we render. */
    private val KINDS = listOf(
        Triple("DrSh", "dropShadowMulti", "shadow"), Triple("OrGl", "outerGlowMulti", "outerGlow"),
        Triple("IrSh", "innerShadowMulti", "innerShadow"), Triple("IrGl", "innerGlowMulti", "innerGlow"),
        Triple("ebbl", "bevelEmbossMulti", "bevel"), Triple("ChFX", "satinMulti", "satin"),
        Triple("SoFi", "solidFillMulti", "color"), Triple("GrFl", "gradientFillMulti", "gradient"),
        Triple("patternFill", "patternFillMulti", "pattern"), Triple("FrFX", "frameFXMulti", "stroke"),
    )

    fun kinds(fx: Map<String, Any?>): List<String> =
        if (fx["masterFXSwitch"] == false) emptyList()
        else KINDS.filter { (s, m, _) -> list(fx, s, m).isNotEmpty() }.map { it.third }

    /** Saved effect features that are not rendered; currently only bevel texture. */
    fun unsupported(fx: Map<String, Any?>): List<String> {
        if (fx["masterFXSwitch"] == false) return emptyList()
        val out = ArrayList<String>()
        for (e in list(fx, "ebbl", "bevelEmbossMulti")) if (e["useTexture"] == true) out += "bevelTexture"
        return out
    }

    /** Padding around a shape that holds its stroke, drop shadow, outer glow and bevel. */
    fun margin(fx: Map<String, Any?>): Int {
        var m = 0.0
        for (s in list(fx, "FrFX", "frameFXMulti")) m = maxOf(m, num(s, "Sz  ") ?: 0.0)
        for (s in list(fx, "DrSh", "dropShadowMulti")) m = maxOf(m, (num(s, "Dstn") ?: 0.0) + (num(s, "blur") ?: 0.0) * 1.5)
        for (s in list(fx, "OrGl", "outerGlowMulti")) m = maxOf(m, (num(s, "blur") ?: 0.0) * 1.5)
        for (s in list(fx, "ebbl", "bevelEmbossMulti")) m = maxOf(m, (num(s, "blur") ?: 0.0) + (num(s, "Sftn") ?: 0.0) * 1.5)
        // For example, stroke 3 and a shadow with distance 5 and blur 10 give max(3, 5 + 15) = 20,
        // so the margin is 22.
        return m.roundToInt() + 2
    }

    /**
     * Upper bound on how far any active effect reaches outside the shape:
     * Dstn + 1.5·blur + size + 1.5·Sftn over all effects, plus a small margin.
     */
    fun reach(fx: Map<String, Any?>): Int {
        var r = 0.0
        for ((s, m, _) in KINDS) for (e in list(fx, s, m))
            r = maxOf(r, (num(e, "Dstn") ?: 0.0) + (num(e, "blur") ?: 0.0) * 1.5
                + (num(e, "Sz  ") ?: 0.0) + (num(e, "Sftn") ?: 0.0) * 1.5)
        return r.roundToInt() + 4
    }

    /** Euclidean distance transform (Felzenszwalb): distance in pixels from each pixel to the nearest inside pixel; inside pixels are 0. */
    fun edt(inside: BooleanArray, w: Int, h: Int): FloatArray {
        val inf = 1e20f
        val d = FloatArray(w * h) { if (inside[it]) 0f else inf }
        val len = maxOf(w, h)
        val f = FloatArray(len); val out = FloatArray(len); val v = IntArray(len); val z = FloatArray(len + 1)
        // Columns are transformed first and rows second. The row pass reads the column results,
        // which together give the exact squared 2-D distance.
        for (x in 0 until w) {
            for (y in 0 until h) f[y] = d[y * w + x]
            edtPass(v, z, inf, f, out, h)
            for (y in 0 until h) d[y * w + x] = out[y]
        }
        for (y in 0 until h) {
            for (x in 0 until w) f[x] = d[y * w + x]
            edtPass(v, z, inf, f, out, w)
            // With no inside pixel every value stays near inf. The minOf caps it at 1e20, so the
            // result is about 1e10 rather than overflowing.
            for (x in 0 until w) d[y * w + x] = sqrt(minOf(out[x], inf))
        }
        return d
    }

    /** One dimension of Felzenszwalb's squared transform: d²[q] = min_r ( f[r]+(q-r)² ). Parabola r wins between its two intersections with its neighbours. */
    private fun edtPass(v: IntArray, z: FloatArray, inf: Float, f: FloatArray, out: FloatArray, len: Int) {
        // The envelope starts as the single parabola at 0, valid from -inf to +inf. z needs len+1
        // slots because each of the up to len parabolas closes with an upper boundary.
        var k = 0; v[0] = 0; z[0] = -inf; z[1] = inf
        for (q in 1 until len) {
            var s: Float
            while (true) {
                val rr = v[k]
                // This is where the parabola rooted at q meets the one at v[k]. If that point is
                // not right of boundary z[k], the parabola at v[k] never wins and is popped.
                s = (f[q] + q.toFloat() * q - (f[rr] + rr.toFloat() * rr)) / (2f * (q - rr))
                if (s <= z[k] && k > 0) k-- else break
            }
            // This is only reached with k == 0, after the loop gives up. The new parabola
            // undercuts the whole envelope, so it replaces the lone entry instead of being
            // appended.
            if (s <= z[k]) { v[k] = q; z[k] = -inf; z[k + 1] = inf }
            else { k++; v[k] = q; z[k] = s; z[k + 1] = inf }
        }
        k = 0
        for (q in 0 until len) {
            // The envelope boundaries z are ascending, so k only moves forward across q; z[0] =
            // -inf and the final +inf stop it from leaving the stored range.
            while (z[k + 1] < q) k++
            val dd = (q - v[k]).toFloat()
            out[q] = dd * dd + f[v[k]]
        }
    }

    /** Grow coverage outward by `amount` pixels: shape ∪ {pixels with distance-to-inside ≤ amount, at the distance's own coverage}. */
    fun dilate(a: FloatArray, w: Int, h: Int, amount: Float): FloatArray {
        if (amount <= 0f) return a.copyOf()
        val dist = edt(BooleanArray(a.size) { a[it] >= 0.5f }, w, h)
        // Outside pixels get coverage amount − dist + 1, clamped to 0..1. With amount 3, dist 3
        // gives 1, dist 3.5 gives 0.5 and dist 4 gives 0. Pixels already at 0.5 or more become
        // fully covered.
        return FloatArray(a.size) { if (a[it] >= 0.5f) 1f else maxOf(a[it], (amount - (dist[it] - 0.5f) + 0.5f).coerceIn(0f, 1f)) }
    }

    /** Photoshop's blur size → Gaussian standard deviation factor; overridable with the psd.blurK system property. */
    val BLUR_K: Float = (System.getProperty("psd.blurK") ?: "").toFloatOrNull() ?: 0.5f

    /** Gaussian blur of the given size; large sigmas are approximated by three box passes. */
    fun blur(src: FloatArray, w: Int, h: Int, size: Float): FloatArray {
        // A copy is returned even here, because softShape can pass the caller's shape straight
        // through and callers then write into the result.
        if (size < 0.5f) return src.copyOf()
        val sigma = BLUR_K * size
        if (sigma < 8f) return gauss(src, w, h, sigma)
        // Three box passes ≈ Gaussian (CLT), box radius r has 3σ² = n(2r+1)²−1 → r = √(σ²+¼)−½.
        val r = maxOf(1, (sqrt(sigma * sigma + 0.25f) - 0.5f).roundToInt())
        val a = src.copyOf(); val tmp = FloatArray(maxOf(w, h))
        repeat(3) {
            for (y in 0 until h) {
                // Out-of-bounds is zero; the window sum slides by one add and one remove per pixel.
                val o = y * w; var acc = 0f
                for (x in -r..r) if (x in 0 until w) acc += a[o + x]
                for (x in 0 until w) { tmp[x] = acc / (2 * r + 1); if (x + r + 1 < w) acc += a[o + x + r + 1]; if (x - r >= 0) acc -= a[o + x - r] }
                tmp.copyInto(a, o, 0, w)
            }
            for (x in 0 until w) {
                var acc = 0f
                for (y in -r..r) if (y in 0 until h) acc += a[y * w + x]
                for (y in 0 until h) { tmp[y] = acc / (2 * r + 1); if (y + r + 1 < h) acc += a[(y + r + 1) * w + x]; if (y - r >= 0) acc -= a[(y - r) * w + x] }
                for (y in 0 until h) a[y * w + x] = tmp[y]
            }
        }
        return a
    }

    private fun gauss(src: FloatArray, w: Int, h: Int, sigma: Float): FloatArray {
        // The kernel spans ±3σ and is normalised to sum 1. Taps beyond the frame are dropped
        // without renormalising, so values fade toward the frame edges.
        val rad = ceil(3f * sigma).toInt().coerceAtLeast(1)
        val k = FloatArray(rad * 2 + 1) { exp(-(it - rad).toFloat() * (it - rad) / (2 * sigma * sigma)) }
        val s = k.sum(); for (i in k.indices) k[i] /= s
        val a = FloatArray(src.size); val t2 = FloatArray(src.size)
        for (y in 0 until h) for (x in 0 until w) {
            var acc = 0f
            for (d in -rad..rad) { val xx = x + d; if (xx in 0 until w) acc += src[y * w + xx] * k[d + rad] }
            a[y * w + x] = acc
        }
        for (y in 0 until h) for (x in 0 until w) {
            var acc = 0f
            for (d in -rad..rad) { val yy = y + d; if (yy in 0 until h) acc += a[yy * w + x] * k[d + rad] }
            t2[y * w + x] = acc
        }
        return t2
    }

    /** Bilinear shift by (dx, dy); samples from outside the frame read as `outside`. */
    private fun shift(a: FloatArray, w: Int, h: Int, dx: Float, dy: Float, outside: Float): FloatArray {
        val out = FloatArray(a.size)
        fun at(xx: Int, yy: Int) = if (xx in 0 until w && yy in 0 until h) a[yy * w + xx] else outside
        for (y in 0 until h) for (x in 0 until w) {
            // The sample is taken at (x − dx, y − dy), so the content moves by +dx, +dy.
            val sx = x - dx; val sy = y - dy
            val x0 = floor(sx).toInt(); val y0 = floor(sy).toInt()
            val fx = sx - x0; val fy = sy - y0
            out[y * w + x] = (at(x0, y0) * (1 - fx) + at(x0 + 1, y0) * fx) * (1 - fy) +
                             (at(x0, y0 + 1) * (1 - fx) + at(x0 + 1, y0 + 1) * fx) * fy
        }
        return out
    }

    /** Shape → matte: grow by (size × choke), then blur by the rest of the size. */
    private fun softShape(a: FloatArray, w: Int, h: Int, size: Float, choke: Float): FloatArray {
        val spread = size * choke
        val sp = if (spread > 0f) dilate(a, w, h, spread) else a
        return blur(sp, w, h, (1 - choke) * size)
    }

    /** Gradient position 0..1 at (x, y) for a gradient descriptor laid over the box (bx0, by0, bw, bh). */
    internal fun gradientT(m: Map<String, Any?>, x: Float, y: Float, bx0: Float, by0: Float, bw: Float, bh: Float): Float {
        val ang = Math.toRadians(num(m, "Angl") ?: 90.0)
        val scale = ((num(m, "Scl ") ?: 100.0) / 100.0).toFloat()
        val off = obj(m, "Ofst")
        val cx = bx0 + bw / 2 + ((off?.let { num(it, "Hrzn") } ?: 0.0) / 100.0 * bw).toFloat()
        val cy = by0 + bh / 2 + ((off?.let { num(it, "Vrtc") } ?: 0.0) / 100.0 * bh).toFloat()
        // uy is negated because image y grows downward.
        val ux = cos(ang).toFloat(); val uy = -sin(ang).toFloat()
        // This is the box's extent along the gradient direction. At angle 0 over a 200×100 box,
        // len is 200, so a linear gradient runs from 0 at the left edge to 1 at the right.
        val len = maxOf(1f, (abs(bw * ux) + abs(bh * uy)) * scale)
        val dx = x - cx; val dy = y - cy
        val turn = 6.2831855f // 2π
        var t = when (m["Type"] as? String) {
            "Angl" -> {
                var a = (atan2(-dy.toDouble(), dx.toDouble()) - ang).toFloat()
                while (a < 0f) a += turn
                1f - a / turn
            }
            "Rdl " -> sqrt(dx * dx + dy * dy) / (len / 2)
            "Dmnd" -> (abs(dx * ux + dy * uy) + abs(-dx * uy + dy * ux)) / (len / 2)
            "Rflc" -> abs(dx * ux + dy * uy) / (len / 2)
            else -> (dx * ux + dy * uy) / len + 0.5f
        }
        t = t.coerceIn(0f, 1f)
        return if (m["Rvrs"] == true) 1f - t else t
    }

    /**
     * Paint every active effect into `dst`: exterior effects are blended straight into it,
     * then `compositeLayer` receives the layer with its interior effects applied.
     * Coordinates inside `content`/`shape` are layer-local.
     */
    fun draw(
        dst: Canvas, content: Raster, shape: FloatArray, fx: Map<String, Any?>,
        blendMode: String, opacity: Float, globalAngle: Double, globalAltitude: Double = 30.0,
        patterns: Map<String, Pattern> = emptyMap(), compositeLayer: (Raster) -> Unit,
    ) {
        // With an empty shape nothing is drawn and compositeLayer is never called.
        val rc = prepare(content, shape, fx, dst.width, dst.height, globalAngle, globalAltitude, patterns) ?: return
        rc.replay(dst, opacity, compositeLayer)
    }

    /** Smallest rect containing every non-transparent pixel, as a compact Raster (or `r` itself when nothing can be cut). */
    private fun cropRaster(r: Raster): Raster {
        var minX = r.w; var minY = r.h; var maxX = -1; var maxY = -1
        for (rr in 0 until r.h) for (cc in 0 until r.w)
            if (r.px[(rr * r.w + cc) * 4 + 3] > 0f) {
                if (cc < minX) minX = cc
                if (cc > maxX) maxX = cc
                if (rr < minY) minY = rr
                if (rr > maxY) maxY = rr
            }
        // A fully transparent raster collapses to 0×0 at the same origin. A raster that is already
        // tight is returned as the same instance.
        if (maxX < 0) return Raster(r.x0, r.y0, 0, 0)
        if (minX == 0 && minY == 0 && maxX == r.w - 1 && maxY == r.h - 1) return r
        val cw = maxX - minX + 1; val ch = maxY - minY + 1
        val out = Raster(r.x0 + minX, r.y0 + minY, cw, ch)
        for (rr in 0 until ch) r.px.copyInto(out.px, rr * cw * 4, ((minY + rr) * r.w + minX) * 4, ((minY + rr) * r.w + minX) * 4 + cw * 4)
        return out
    }

    /**
     * A prepared effect recipe.
     *
     * Exterior effects (shadow, glow, stroke, outer bevel) are kept as alpha mattes clipped
     * to their own bounds; replay() blends them straight into `dst`, then hands the layer
     * buffer with the interior effects applied to `compositeLayer`.
     */
    class Recipe(val exts: List<Ext>, val buf: Raster) {
        class Ext(val x0: Int, val y0: Int, val w: Int, val h: Int, val alpha: FloatArray, val colorAt: (Int, Int) -> Rgb, val blend: ((Float, Float) -> Float)?, val op: Float)
        /**
         * Four bytes per float plus a fixed 256.
         */
        val bytes: Long get() = buf.px.size * 4L + exts.sumOf { it.alpha.size * 4L } + 256
        fun replay(dst: Canvas, opacity: Float, compositeLayer: (Raster) -> Unit) {
            for (e in exts) {
                val op = e.op * opacity
                // The effect's box is clipped to the canvas window; both are in document
                // coordinates, offset by dst.ox and dst.oy.
                val ya = maxOf(0, dst.oy - e.y0); val yb = minOf(e.h, dst.oy + dst.height - e.y0)
                val xa = maxOf(0, dst.ox - e.x0); val xb = minOf(e.w, dst.ox + dst.width - e.x0)
                for (yy in ya until yb) for (xx in xa until xb) {
                    val a = e.alpha[yy * e.w + xx] * op
                    if (a <= 0f) continue
                    val gx = e.x0 + xx; val gy = e.y0 + yy
                    val c = e.colorAt(gx, gy)
                    Compose.blendPixel(dst.px, ((gy - dst.oy) * dst.width + (gx - dst.ox)) * 4, c.r, c.g, c.b, a, e.blend, false)
                }
            }
            // The layer buffer goes last so every exterior effect ends up beneath it.
            compositeLayer(buf)
        }
    }

    private fun angleOf(globalAngle: Double, m: Map<String, Any?>): Double =
        if (m["uglg"] == false) num(m, "lagl") ?: globalAngle else globalAngle

    /** Stamp one exterior effect's coverage+colour into a tight bounding box; does nothing if the coverage is empty or the opacity is zero. */
    private fun exterior(w: Int, h: Int, exts: ArrayList<Recipe.Ext>, content: Raster,
                          alpha: FloatArray, colorAt: (Int, Int) -> Rgb, m: Map<String, Any?>) {
        val opM = opacity(m); if (opM <= 0f) return
        var minX = w; var minY = h; var maxX = -1; var maxY = -1
        for (rr in 0 until h) for (cc in 0 until w) if (alpha[rr * w + cc] > 0f) { if (cc < minX) minX = cc; if (cc > maxX) maxX = cc; if (rr < minY) minY = rr; if (rr > maxY) maxY = rr }
        if (maxX < 0) return
        val ew = maxX - minX + 1; val eh = maxY - minY + 1
        val ea = FloatArray(ew * eh)
        for (rr in 0 until eh) alpha.copyInto(ea, rr * ew, (minY + rr) * w + minX, (minY + rr) * w + minX + ew)
        // The box origin is converted from layer-local to document coordinates.
        exts += Recipe.Ext(content.x0 + minX, content.y0 + minY, ew, eh, ea, colorAt, BlendModes.get(mode(m)), opM)
    }

    /** Build the effect recipe without touching `dst`; null when the shape is empty. */
    fun prepare(
        content: Raster, shape: FloatArray, fx: Map<String, Any?>, docW: Int, docH: Int,
        globalAngle: Double, globalAltitude: Double = 30.0,
        patterns: Map<String, Pattern> = emptyMap(),
    ): Recipe? { val w = content.w; val h = content.h
        var minX = w; var minY = h; var maxX = -1; var maxY = -1
        // Bounds use coverage above 0.01, so faint antialiasing alone still counts as shape.
        for (y in 0 until h) for (x in 0 until w) if (shape[y * w + x] > 0.01f) {
            if (x < minX) minX = x; if (x > maxX) maxX = x; if (y < minY) minY = y; if (y > maxY) maxY = y
        }
        if (maxX < 0) return null

        // ---- Exterior (below the layer); distance fields are computed once and shared ----
        val exts = ArrayList<Recipe.Ext>()
        // lb is the shape's bounding box in document coordinates, as x, y, width, height; db is
        // the whole document.
        val lb = floatArrayOf((content.x0 + minX).toFloat(), (content.y0 + minY).toFloat(), (maxX - minX + 1).toFloat(), (maxY - minY + 1).toFloat())
        val db = floatArrayOf(0f, 0f, docW.toFloat(), docH.toFloat())

        val masterOn = fx["masterFXSwitch"] != false
        var dOutCache: FloatArray? = null; var dInCache: FloatArray? = null
        // The caches ignore their arguments after the first call. This holds only because every
        // call passes `shape`, w and h.
        fun dOut(sh: FloatArray, w: Int, h: Int) = dOutCache ?: edt(BooleanArray(sh.size) { sh[it] >= 0.5f }, w, h).also { dOutCache = it }
        fun dIn(sh: FloatArray, w: Int, h: Int) = dInCache ?: edt(BooleanArray(sh.size) { sh[it] < 0.5f }, w, h).also { dInCache = it }

        // Drop shadow / outer glow: coverage halo + tint, as exterior layers.
        if (masterOn) {
            for (m in list(fx, "DrSh", "dropShadowMulti")) {
                val ang = Math.toRadians(angleOf(globalAngle, m))
                val d = num(m, "Dstn") ?: 0.0
                // Light at angle a pushes the shadow away from it. With a = 120° and d = 10, the
                // shift is dx = 5, dy = 8.66 (right and down).
                val sh = shift(shape, w, h, (-d * cos(ang)).toFloat(), (d * sin(ang)).toFloat(), 0f)
                val e = softShape(sh, w, h, (num(m, "blur") ?: 0.0).toFloat(), ((num(m, "Ckmt") ?: 0.0) / 100).toFloat())
                Contour.of(m["TrnS"])?.apply(e)
                // A missing layerConceals counts as true and cuts the shadow out under the shape.
                if (m["layerConceals"] != false) for (i in e.indices) e[i] *= 1 - shape[i]
                val c = color(m["Clr "]); exterior(w, h, exts, content, e, { _, _ -> c }, m)
            }
            for (m in list(fx, "OrGl", "outerGlowMulti")) {
                val e = softShape(shape, w, h, (num(m, "blur") ?: 0.0).toFloat(), ((num(m, "Ckmt") ?: 0.0) / 100).toFloat())
                Contour.of(m["TrnS"])?.apply(e)
                for (i in e.indices) e[i] *= 1 - shape[i]
                exterior(w, h, exts, content, e, fillColor(lb, db, m), m)
            }
            // Outside and centre stroke: a ring outside the shape plus the pixels right at its inner edge.
            for (m in list(fx, "FrFX", "frameFXMulti")) {
                val style = (m["Styl"] as? String) ?: "OutF"
                if (style == "InsF") continue
                val sz = (num(m, "Sz  ") ?: 1.0).toFloat()
                val s2 = if (style == "CtrF") sz / 2 else sz
                val dd = dOut(shape, w, h); val di = dIn(shape, w, h)
                // Inside pixels within 1.5 of the edge are fully covered so the ring overlaps the
                // shape's border. Outside, coverage is s2 − dist + 1, so with s2 = 3, distance 3
                // gives 1 and 3.5 gives 0.5.
                val e = FloatArray(shape.size) { i ->
                    if (shape[i] >= 0.5f) { if (di[i] <= 1.5f) 1f else 0f } else (s2 - dd[i] + 1f).coerceIn(0f, 1f)
                }
                exterior(w, h, exts, content, e, fillColor(lb, db, m), m)
            }
        }

        // Bevel: height map from the edge distance, lit into highlight and shadow mattes.
        class Shade(val m: Map<String, Any?>, val hl: FloatArray, val sh: FloatArray)
        val bevels = if (masterOn) list(fx, "ebbl", "bevelEmbossMulti").map { m ->
            val size = (num(m, "blur") ?: 5.0).toFloat().coerceAtLeast(1f)
            val technique = (m["bvlT"] as? String) ?: "SfBL"
            /**
             * The "Out " direction negates the height, which swaps which slopes face the light.
             */
            val depth = ((num(m, "srgR") ?: 100.0) / 100).toFloat() * (if (m["bvlD"] == "Out ") -1f else 1f)
            val dd = dOut(shape, w, h); val di = dIn(shape, w, h)
            val mp = if (m["useShape"] == true) Contour.of(m["MpgS"]) else null
            /**
             * The signed distance is positive inside the shape and negative outside, with the edge
             * at 0.
             */
            val r = FloatArray(shape.size) { i ->
                val dist = if (shape[i] >= 0.5f) di[i] - 0.5f else -(dd[i] - 0.5f)
                // Emboss and stroke emboss centre the ramp on the edge over size. OtrB ramps up
                // outside the edge, PlEb is a tent peaking at the edge, and any other value ramps
                // up inside.
                val edge = when (m["bvlS"] as? String) {
                    "strokeEmboss", "Embs" -> (size / 2 + dist) / size
                    "OtrB" -> (dist + size) / size
                    "PlEb" -> 1f - abs(dist.coerceIn(-size / 2, size / 2)) / (size / 2)
                    else -> dist / size
                }
                var t = edge.coerceIn(0f, 1f)
                t = if (technique == "SfBL") t * t * (3 - 2 * t) else t
                (mp?.at(t) ?: t) * size * depth
            }
            val hb = blur(r, w, h, if (technique == "SfBL") maxOf(2f, size * 0.25f + (num(m, "Sftn") ?: 0.0).toFloat()) else maxOf(1f, (num(m, "Sftn") ?: 0.0).toFloat()))
            fun at(x: Int, y: Int, b: FloatArray) = b[maxOf(0, minOf(h - 1, y)) * w + maxOf(0, minOf(w - 1, x))]
            val ang = Math.toRadians(angleOf(globalAngle, m))
            val alt = Math.toRadians(if (m["uglg"] == false) num(m, "Lald") ?: globalAltitude else globalAltitude)
            val lx = (cos(ang) * cos(alt)).toFloat(); val ly = (-sin(ang) * cos(alt)).toFloat(); val lz = sin(alt).toFloat()
            val hl = FloatArray(shape.size); val sh = FloatArray(shape.size)
            val gloss = Contour.of(m["TrnS"])
            /**
             * A flat surface, with normal (0,0,1), lights to lz; brighter pixels become highlight
             * and darker ones become shadow, each scaled to 0..1. With altitude 30°, lz is 0.5, so
             * dot 0.75 gives highlight 0.5 and dot 0.25 gives shadow 0.5. The clamp keeps both
             * divisions finite.
             */
            val flat = (gloss?.at(lz) ?: lz).coerceIn(1e-4f, 0.9999f)
            for (y in 0 until h) for (x in 0 until w) {
                val i = y * w + x
                // These are central differences of the blurred height map; at() clamps to the
                // frame so edge pixels reuse their neighbours.
                val gx = (at(x + 1, y, hb) - at(x - 1, y, hb)) / 2f
                val gy = (at(x, y + 1, hb) - at(x, y - 1, hb)) / 2f
                val nl = sqrt(gx * gx + gy * gy + 1f)
                val dot = ((-gx * lx - gy * ly + lz) / nl).let { d -> gloss?.at(d.coerceIn(0f, 1f)) ?: d }
                if (dot > flat) hl[i] = (dot - flat) / (1f - flat) else sh[i] = (flat - dot) / flat
            }
            Shade(m, hl, sh)
        } else emptyList()

        for (b in bevels) {
            // Only bevels that are not InrB (InrB is also the default) paint outside the shape,
            // while only OtrB is skipped on the inside. Emboss styles therefore paint both.
            if (((b.m["bvlS"] as? String) ?: "InrB") == "InrB") continue
            val hm = mapOf("Md  " to b.m["hglM"], "Opct" to b.m["hglO"])
            val sm = mapOf("Md  " to b.m["sdwM"], "Opct" to b.m["sdwO"])
            val hc = color(b.m["hglC"]); val sc = color(b.m["sdwC"])
            exterior(w, h, exts, content, FloatArray(b.sh.size) { b.sh[it] * (1 - shape[it]) }, { _, _ -> sc }, sm)
            exterior(w, h, exts, content, FloatArray(b.hl.size) { b.hl[it] * (1 - shape[it]) }, { _, _ -> hc }, hm)
        }
        // ---- Interior: painted into a copy of the layer. ----
        val buf = Raster(content.x0, content.y0, w, h); content.px.copyInto(buf.px, 0)

        // Each interior effect blends over the result of the previous one. This order fixes the
        // stacking: pattern, gradient, solid, satin, inner glow, inner shadow, stroke, then bevel.
        if (masterOn) {
        for (m in list(fx, "patternFill", "patternFillMulti")) {
            val ptr = obj(m, "Ptrn"); val id = ptr?.get("Idnt") as? String ?: continue
            val pat = patterns[id] ?: continue
            val scale = ((num(m, "Scl ") ?: 100.0) / 100.0).toFloat().coerceAtLeast(1e-2f)
            val phase = obj(m, "phase"); val ox = (phase?.let { num(it, "Hrzn") } ?: 0.0).toFloat(); val oy = (phase?.let { num(it, "Vrtc") } ?: 0.0).toFloat()
            fun patternIdx(x: Int, y: Int): Int {
                // The +0.5 samples at the pixel centre. floorMod keeps tiles repeating for
                // negative coordinates, and scale has a floor so the division stays finite.
                val px = Math.floorMod(floor((x + 0.5f - ox) / scale).toInt(), pat.w)
                val py = Math.floorMod(floor((y + 0.5f - oy) / scale).toInt(), pat.h)
                return py * pat.w + px
            }
            interior(buf, w, h, shape, content, { 1f }, { x, y -> val k = patternIdx(x, y) * 3; Rgb(pat.rgb[k], pat.rgb[k + 1], pat.rgb[k + 2]) }, m, { x, y -> pat.alpha[patternIdx(x, y)] })
        }
        for (m in list(fx, "GrFl", "gradientFillMulti")) {
            val grad = Gradient.parse(obj(m, "Grad")) ?: continue
            // A missing Algn counts as aligned to the layer's box.
            val b = if (m["Algn"] != false) lb else db
            interior(buf, w, h, shape, content, { 1f }, { x, y -> grad.color(gradientT(m, x + 0.5f, y + 0.5f, b[0], b[1], b[2], b[3])) }, m, { x, y -> grad.alpha(gradientT(m, x + 0.5f, y + 0.5f, b[0], b[1], b[2], b[3])) })
        }
        // Solid fill: flat colour over the whole shape.
        for (m in list(fx, "SoFi", "solidFillMulti")) {
            val c = color(m["Clr "])
            interior(buf, w, h, shape, content, { 1f }, { _, _ -> c }, m)
        }
        // Satin: |blur(shape shifted by +offset) − blur(shape shifted by −offset)|, optionally inverted.
        for (m in list(fx, "ChFX", "satinMulti")) {
            // Satin reads its own angle only, never the global one.
            val ang = Math.toRadians(num(m, "lagl") ?: 19.0)
            val dist = (num(m, "Dstn") ?: 11.0).toFloat()
            val dx = (dist * cos(ang)).toFloat(); val dy = (-dist * sin(ang)).toFloat()
            val bl = (num(m, "blur") ?: 14.0).toFloat()
            val a1 = blur(shift(shape, w, h, dx, dy, 0f), w, h, bl)
            val a2 = blur(shift(shape, w, h, -dx, -dy, 0f), w, h, bl)
            val inv = m["Invr"] == true
            val e = FloatArray(shape.size) { i -> val v = abs(a1[i] - a2[i]).coerceIn(0f, 1f); if (inv) 1f - v else v }
            val c = color(m["Clr "])
            interior(buf, w, h, shape, content, { e[it] }, { _, _ -> c }, m)
        }
        // Inner glow: softened inverse shape; a centre source (SrcC) inverts the matte.
        for (m in list(fx, "IrGl", "innerGlowMulti")) {
            // The inverted shape makes the default edge glow grow inward from the border.
            val inv = FloatArray(shape.size) { 1 - shape[it] }
            val con = softShape(inv, w, h, (num(m, "blur") ?: 0.0).toFloat(), ((num(m, "Ckmt") ?: 0.0) / 100).toFloat())
            val e = if (m["glwS"] == "SrcC") FloatArray(con.size) { 1 - con[it] } else con
            Contour.of(m["TrnS"])?.apply(e)
            interior(buf, w, h, shape, content, { e[it] }, fillColor(lb, db, m), m)
        }
        // Inner shadow: coverage halo of (1−shape), recoloured.
        for (m in list(fx, "IrSh", "innerShadowMulti")) {
            val ang = Math.toRadians(angleOf(globalAngle, m))
            val d = num(m, "Dstn") ?: 0.0
            val inv = FloatArray(shape.size) { 1 - shape[it] }
            // The inverted shape is 1 beyond the frame, so reading 1 there keeps pixels shifted in
            // from outside the frame counted as outside the shape.
            val sh = shift(inv, w, h, (-d * cos(ang)).toFloat(), (d * sin(ang)).toFloat(), 1f)
            val e = softShape(sh, w, h, (num(m, "blur") ?: 0.0).toFloat(), ((num(m, "Ckmt") ?: 0.0) / 100).toFloat())
            Contour.of(m["TrnS"])?.apply(e)
            val c = color(m["Clr "])
            interior(buf, w, h, shape, content, { e[it] }, { _, _ -> c }, m)
        }
        // Inside and centre stroke: ramps in over `size` pixels from the edge, inside the shape.
        for (m in list(fx, "FrFX", "frameFXMulti")) {
            val style = (m["Styl"] as? String) ?: "OutF"
            if (style == "OutF") continue
            val sz = (num(m, "Sz  ") ?: 1.0).toFloat(); val ss = if (style == "CtrF") sz / 2 else sz
            val dd = dIn(shape, w, h)
            interior(buf, w, h, shape, content, { (ss - dd[it] + 1f).coerceIn(0f, 1f) }, fillColor(lb, db, m), m)
        }
        // Bevel interior tint.
        for (b in bevels) {
            if ((b.m["bvlS"] as? String) == "OtrB") continue
            val hm = mapOf("Md  " to b.m["hglM"], "Opct" to b.m["hglO"])
            val sm = mapOf("Md  " to b.m["sdwM"], "Opct" to b.m["sdwO"])
            val hc = color(b.m["hglC"]); val sc = color(b.m["sdwC"])
            interior(buf, w, h, shape, content, { b.sh[it] }, { _, _ -> sc }, sm)
            interior(buf, w, h, shape, content, { b.hl[it] }, { _, _ -> hc }, hm)
        }
        }
        return Recipe(exts, cropRaster(buf))
    }

    /** Fill colour of an effect: its gradient when it paints one, otherwise its flat colour. */
    private fun fillColor(lb: FloatArray, db: FloatArray, m: Map<String, Any?>): (Int, Int) -> Rgb {
        val grad = Gradient.parse(obj(m, "Grad"))
        if (grad != null && (m["PntT"] == "GrFl" || (m["PntT"] == null && m.containsKey("Grad")))) {
            val b = if (m["Algn"] != false) lb else db
            return { x, y -> grad.color(gradientT(m, x + 0.5f, y + 0.5f, b[0], b[1], b[2], b[3])) }
        }
        val c = color(m["Clr "]); return { _, _ -> c }
    }

    /**
     * Interior paint into [buf]: coverage = shape × `cov(i)` × opacity × `extraAlpha(x, y)`,
     * colour from `colorAt(x, y)` in document coordinates, blended over the running buffer.
     */
    private fun interior(
        buf: Raster, w: Int, h: Int, shape: FloatArray, content: Raster,
        cov: (Int) -> Float, colorAt: (Int, Int) -> Rgb, m: Map<String, Any?>,
        extraAlpha: (Int, Int) -> Float = { _, _ -> 1f },
    ) {
        val blend = BlendModes.get(mode(m))
        val op = opacity(m)
        val p = buf.px
        for (y in 0 until h) for (x in 0 until w) {
            val i = y * w + x; val sh = shape[i]; if (sh <= 0f) continue
            val gx = content.x0 + x; val gy = content.y0 + y
            val a = cov(i) * op * extraAlpha(gx, gy); if (a <= 0f) continue
            val c = colorAt(gx, gy)
            val o = i * 4; val a0 = p[o + 3]
            var r = c.r; var gg = c.g; var b = c.b
            if (a0 > 0f && blend != null) {
                // The blended colour is weighted by how much of the shape's coverage the layer
                // already fills. With a0 = 0.25 and sh = 0.5, t is 0.5, half blend result and half
                // plain colour.
                val t = minOf(1f, a0 / sh)
                r = (1 - t) * c.r + blend(p[o] / a0, c.r) * t
                gg = (1 - t) * c.g + blend(p[o + 1] / a0, c.g) * t
                b = (1 - t) * c.b + blend(p[o + 2] / a0, c.b) * t
            }
            // The pixel is interpolated by `a` toward (sh·colour, sh). At a = 1 and sh = 0.5 the
            // pixel ends with alpha 0.5 whatever it held before.
            p[o] = a * sh * r + (1 - a) * p[o]
            p[o + 1] = a * sh * gg + (1 - a) * p[o + 1]
            p[o + 2] = a * sh * b + (1 - a) * p[o + 2]
            p[o + 3] = a * sh + (1 - a) * a0
        }
    }
}
