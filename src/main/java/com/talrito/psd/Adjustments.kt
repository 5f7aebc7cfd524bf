/*
 * Turns adjustment-layer records into Adjustment objects whose closures rewrite an RGB triple of
 * 0..1 floats in place. build picks one record from the map and parse dispatches on its
 * four-character key to a reader that consumes the bytes through Bin in a fixed field order.
 * Readers precompute what they can, such as 1024-sample Lut tables or a 256-entry gradient table,
 * and the closures capture it. Some closures also capture a scratch FloatArray that every call
 * overwrites, so concurrent calls on one instance would overwrite each other's intermediate
 * values. lum, rgbToHsl and hslToRgb are the shared color helpers.
 */
package com.talrito.psd

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.tan

/** Builds adjustment-layer effects as per-pixel color mappings. */
object Adjustments {

    /**
     * Keys that have a branch in parse; clrL is listed here but its branch yields null, matching
     * UNSUPPORTED.
     */
    val KEYS = setOf("levl", "curv", "hue2", "hue ", "brit", "CgEd", "blnc",
        "nvrt", "thrs", "post", "phfl", "expA", "vibA", "blwh", "mixr", "selc", "grdm", "clrL")
    val UNSUPPORTED = setOf("clrL")

    /**
     * An empty map gives null, and any exception thrown while parsing also gives null, so a
     * malformed record produces no adjustment instead of propagating an error.
     */
    fun build(data: Map<String, ByteArray>): Adjustment? {
        if (data.isEmpty()) return null
        // Prefer the descriptor form (CgEd), else the first key.
        val key = if (data.containsKey("CgEd")) "CgEd" else data.keys.first()
        val b = data[key] ?: return null
        return try { parse(key, b) } catch (e: Exception) { null }
    }

    @Throws(PsdException::class)
    fun parse(key: String, b: ByteArray): Adjustment? {
        // Bin reads sequentially, so each branch below must consume fields exactly in their stored
        // order.
        val r = Bin(b)
        return when (key) {
            "levl" -> levels(r)
            "blnc" -> colorBalance(r)
            "curv" -> curves(r, b.size)
            "brit" -> { val br = r.i16(); val ct = r.i16(); brightness(br.toDouble(), ct.toDouble(), legacy = true) }
            "CgEd" -> { r.i32(); val d = Descriptor.read(r)
                // Missing Brgh or Cntr values default to 0, and legacy mode is chosen only when
                // useLegacy is exactly the Boolean true.
                brightness(num(d, "Brgh") ?: 0.0, num(d, "Cntr") ?: 0.0, d["useLegacy"] == true) }
            "hue2", "hue " -> hueSat(r)
            "nvrt" -> Adjustment(key) { c -> for (i in 0..2) c[i] = 1f - c[i] }
            "thrs" -> {
                // Example: a stored level of 128 gives lv ≈ 0.502; the 1e-6 tolerance lets a pixel
                // whose luminance equals the level become white.
                val lv = r.u16() / 255f
                Adjustment(key) { c ->
                    val v = if (lum(c) >= lv - 1e-6f) 1f else 0f; c[0] = v; c[1] = v; c[2] = v }
            }
            "post" -> {
                // Clamping to 2..255 keeps n - 1 nonzero in the division below.
                val n = min(max(r.u16(), 2), 255)
                Adjustment(key) { c -> for (i in 0..2) {
                    // Example with n = 4: c = 0.5 gives floor(1.99) = 1, output 1/3; c = 1 gives
                    // floor(3.98) = 3, output 1.0.
                    val q = floor(c[i] * 255f * n / 256f).coerceAtMost((n - 1).toFloat())
                    c[i] = q / (n - 1) } }
            }
            "phfl" -> photoFilter(r)
            "expA" -> {
                // The leading u16 is skipped, and the three floats are stored as raw IEEE bit
                // patterns.
                r.u16()
                val e = Float.fromBits(r.i32()); val off = Float.fromBits(r.i32())
                // A non-positive gamma falls back to 1, which avoids dividing by zero in 1f / g.
                val g = Float.fromBits(r.i32()).let { if (it <= 0f) 1f else it }
                Adjustment(key) { c -> for (i in 0..2) {
                    // Exposure works in linear light: e = 1 doubles the value, then the offset is
                    // added before the gamma and the re-encoding.
                    val lin = toLinear(c[i]) * 2f.pow(e) + off
                    c[i] = toSrgb(max(0f, lin).pow(1f / g)).coerceIn(0f, 1f) } }
            }
            "vibA" -> {
                r.i32(); val d = Descriptor.read(r)
                // Descriptor values are percentages, so 50 becomes 0.5.
                val vib = (num(d, "vibrance") ?: 0.0).toFloat() / 100f
                val sat = (num(d, "Strt") ?: 0.0).toFloat() / 100f
                vibrance(vib, sat)
            }
            "blwh" -> { r.i32(); blackWhite(Descriptor.read(r)) }
            "mixr" -> mixer(r)
            "selc" -> selective(r)
            "grdm" -> gradientMap(r)
            "clrL" -> null
            else -> null
        }
    }

    /**
     * The weights sum to 1, so a gray input (r = g = b) returns its own value.
     */
    fun lum(c: FloatArray) = 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2]

    private fun toLinear(v: Float) = if (v <= 0.04045f) v / 12.92f else ((v + 0.055f) / 1.055f).pow(2.4f)
    private fun toSrgb(v: Float) = if (v <= 0.0031308f) 12.92f * v else 1.055f * v.pow(1f / 2.4f) - 0.055f

    // MARK: - LUT

    private class Lut(val t: FloatArray) {
        fun at(v: Float): Float {
            // Example with 1024 entries: v = 1 gives x = 1023; i is capped at 1022 and f becomes
            // 1, which returns t[1023] without reading past the end.
            val x = v.coerceIn(0f, 1f) * (t.size - 1)
            val i = x.toInt().coerceAtMost(t.size - 2)
            val f = x - i
            return t[i] * (1 - f) + t[i + 1] * f
        }
    }

    private fun lut(f: (Float) -> Float): Lut {
        // Each function output is clamped when sampled, so every Lut value stays within 0..1.
        val t = FloatArray(1024) { i -> f(i / 1023f).coerceIn(0f, 1f) }
        return Lut(t)
    }

    // MARK: - HSL

    fun rgbToHsl(c: FloatArray, out: FloatArray) {
        val mx = max(c[0], max(c[1], c[2])); val mn = min(c[0], min(c[1], c[2]))
        val l = (mx + mn) / 2f
        // Achromatic colors get hue and saturation 0, which also avoids dividing by d = 0.
        if (mx - mn < 1e-6f) { out[0] = 0f; out[1] = 0f; out[2] = l; return }
        val d = mx - mn
        val s = d / (if (l > 0.5f) 2 - mx - mn else mx + mn)
        // The branches compare mx by equality, so ties go to the first match in the order red,
        // then green.
        val h = when (mx) {
            // Adding 6 when green < blue wraps a negative hue into 0..1.
            c[0] -> ((c[1] - c[2]) / d + (if (c[1] < c[2]) 6 else 0)) / 6
            c[1] -> (2 + (c[2] - c[0]) / d) / 6
            else -> (4 + (c[0] - c[1]) / d) / 6
        }
        out[0] = h; out[1] = s; out[2] = l
    }

    fun hslToRgb(h: Float, s: Float, l: Float, c: FloatArray) {
        // Zero saturation yields gray at lightness l.
        if (s <= 0f) { c[0] = l; c[1] = l; c[2] = l; return }
        val q = if (l < 0.5f) l * (1 + s) else l + s - l * s
        val p = 2 * l - q
        fun hue(t0: Float): Float {
            // Shifts t into 0..1 so that the ±1/3 channel offsets applied below wrap around the
            // hue circle.
            var t = t0; if (t < 0f) t += 1f; if (t > 1f) t -= 1f
            return when {
                t < 1f / 6 -> p + (q - p) * 6 * t
                t < 0.5f -> q
                t < 2f / 3 -> p + (q - p) * (2f / 3 - t) * 6
                else -> p
            }
        }
        c[0] = hue(h + 1f / 3); c[1] = hue(h); c[2] = hue(h - 1f / 3)
    }

    // MARK: - Levels

    private fun levels(r: Bin): Adjustment {
        // Skips the version field.
        r.u16()
        // Each record has five i16 values: input black, input white, output black, output white,
        // and gamma × 100; the identity record 0, 255, 0, 255, 100 maps every v to itself.
        fun rec(): Lut {
            val ib = r.i16(); val iw = r.i16(); val ob = r.i16(); val ow = r.i16()
            val g = (r.i16() / 100.0).let { if (it <= 0) 1.0 else it }
            // A span of at least 1 avoids dividing by zero when input white is not above input
            // black.
            val span = max(1, iw - ib)
            return lut { v ->
                val x = ((v * 255 - ib) / span).coerceIn(0f, 1f)
                (ob + (ow - ob) * x.toDouble().pow(1.0 / g).toFloat()) / 255f
            }
        }
        // The master record comes first, then one record each for R, G and B; the master is
        // applied before the per-channel table.
        val all = rec(); val ch = Array(3) { rec() }
        return Adjustment("levl") { c -> for (i in 0..2) c[i] = ch[i].at(all.at(c[i])) }
    }

    // MARK: - Curves

    private fun curveLut(pts: List<Pair<Int, Int>>): Lut? {
        // sortedBy is stable and distinctBy keeps the first, so the earliest stored point wins for
        // each duplicate x.
        val p = pts.sortedBy { it.first }.distinctBy { it.first }
        if (p.size < 2) return null
        // Fewer than two points, or only the identity diagonal, gives null, which the closure
        // treats as no change.
        if (p.size == 2 && p[0] == 0 to 0 && p[1] == 255 to 255) return null
        val xs = p.map { it.first / 255.0 }; val ys = p.map { it.second / 255.0 }
        val flags = p.map { true }
        return Lut(Contour.curveLut(xs, ys, flags, 1024))
    }

    private fun curves(r: Bin, readSize: Int): Adjustment {
        // Skips one byte, then reads the version; only versions 1 and 4 carry the bitmask-indexed
        // curve list.
        r.u8(); val ver = r.u16()
        val luts = arrayOfNulls<Lut>(4) // 0 master, 1 R, 2 G, 3 B
        if (ver == 1 || ver == 4) {
            val bits = r.i32()
            for (ch in 0..31) {
                // Each set bit means a point list follows; lists for channels 4 and above are
                // still read to keep the position but are discarded.
                if (bits and (1 shl ch) != 0) {
                    val pts = curvesPoints(r)
                    if (ch < 4) luts[ch] = curveLut(pts)
                }
            }
        }
        // An optional trailing block, guarded by 12 bytes of room, whose entries replace any
        // earlier curve for the same channel.
        if (r.p + 12 <= readSize && r.peek4() == "8BIM") {
            r.str4()
            if (r.str4() == "Crv ") {
                r.u16(); val n = r.i32()
                repeat(n) {
                    val ch = r.u16(); val pts = curvesPoints(r)
                    if (ch < 4) luts[ch] = curveLut(pts)
                }
            }
        }
        val all = luts[0]
        return Adjustment("curv") { c ->
            for (i in 0..2) {
                // A null Lut means identity; the master curve is applied before the channel curve.
                val base = all?.at(c[i]) ?: c[i]
                val ch = luts[i + 1]
                c[i] = ch?.at(base) ?: base
            }
        }
    }

    private fun curvesPoints(r: Bin): List<Pair<Int, Int>> {
        val n = r.u16()
        // Points are stored as output then input, and are returned as input to output.
        return (0 until n).map { val out = r.u16(); val inp = r.u16(); inp to out }
    }

    // MARK: - Hue/Saturation

    private fun hueSat(r: Bin): Adjustment {
        // Skips the version, reads the colorize flag, then skips one byte.
        r.u16(); val colorize = r.u8() != 0; r.u8()
        val cH = r.i16(); val cS = r.i16(); val cL = r.i16()
        val mH = r.i16(); val mS = r.i16(); val mL = r.i16()
        data class Range(val h: Int, val s: Int, val l: Int, val a: Int, val b: Int, val c: Int, val d: Int)
        // Each range is stored as its four bounds, then its hue, saturation and lightness.
        val ranges = (0 until 6).map {
            // Kotlin evaluates named arguments in the order written, so the fields are read as a,
            // b, c, d, h, s, l.
            Range(a = r.i16(), b = r.i16(), c = r.i16(), d = r.i16(), h = r.i16(), s = r.i16(), l = r.i16())
        }
        val hsl = FloatArray(3)
        // A trapezoid weight: 1 on b..c, ramping on a..b and c..d; for example, a = 0, b = 30, c =
        // 60, d = 90 gives x = 15 a weight of 0.5.
        fun weightInRange(rg: Range, x: Float): Float {
            val a = rg.a.toFloat(); val b = rg.b.toFloat(); val c = rg.c.toFloat(); val d = rg.d.toFloat()
            if (x in b..c) return 1f
            if (x in a..b) return if (b > a) (x - a) / (b - a) else 1f
            if (x in c..d) return if (d > c) (d - x) / (d - c) else 1f
            return 0f
        }
        fun weight(rg: Range, deg: Float): Float {
            // Hue wraps at 360 (e.g. red ranges approach 0 and 360).
            val w0 = weightInRange(rg, deg)
            val w1 = weightInRange(rg, deg + 360f)
            val w2 = weightInRange(rg, deg - 360f)
            return max(w0, max(w1, w2))
        }
        if (colorize) {
            // Wraps negative hues: cH = -30 gives 330, so h ≈ 0.917.
            val h = ((cH % 360 + 360) % 360) / 360f
            val s = cS / 100f; val l = cL / 100f
            return Adjustment("hue2") { c ->
                val y = lum(c)
                // Colorize starts from luminance: a negative l darkens toward 0 and a positive l
                // lightens toward 1.
                val ll = if (l < 0) y * (1 + l) else y + (1 - y) * l
                hslToRgb(h, s, ll, c)
            }
        }
        return Adjustment("hue2") { c ->
            rgbToHsl(c, hsl)
            val deg = hsl[0] * 360f
            var dh = mH.toFloat(); var ds = mS.toFloat(); var dl = mL.toFloat()
            // Range adjustments apply only to pixels with saturation; gray pixels get only the
            // master values.
            if (hsl[1] > 0f) {
                for (rg in ranges) {
                    // Ranges whose hue, saturation and lightness are all zero contribute nothing
                    // and are skipped.
                    if (rg.h == 0 && rg.s == 0 && rg.l == 0) continue
                    val w = weight(rg, deg)
                    if (w > 0f) { dh += rg.h * w; ds += rg.s * w; dl += rg.l * w }
                }
            }
            var h = hsl[0] + dh / 360f
            // Keeps the hue in 0..1: 0.9 plus 60/360 gives 1.067, which becomes 0.067.
            h -= floor(h)
            // ds is a relative percent: -100 removes all saturation and +100 doubles it before
            // clamping.
            val s = (hsl[1] * (1 + ds / 100f)).coerceIn(0f, 1f)
            hslToRgb(h, s, hsl[2], c)
            // Lightness is applied after hue and saturation.
            if (dl != 0f) {
                val lv = (dl / 100f).coerceIn(-1f, 1f)
                for (i in 0..2) c[i] = if (lv < 0) c[i] * (1 + lv) else c[i] + (1 - c[i]) * lv
            }
        }
    }

    // MARK: - Brightness / Contrast

    private fun brightness(b: Double, ct: Double, legacy: Boolean): Adjustment {
        // Legacy brightness is scaled by 255, the newer form by 150.
        val br = (b / if (legacy) 255.0 else 150.0).toFloat()
        val cn = (ct / 100.0).toFloat()
        // Legacy slope: contrast 0.5 gives 2 and -0.5 gives 0.5. The newer form gives tan(π/4) = 1
        // at zero contrast, and the 0.99 cap keeps the angle below π/2.
        val slope = if (legacy)
            (if (cn > 0f) 1f / max(0.001f, 1f - cn) else (1f + cn))
        else tan((cn.coerceIn(-1f, 0.99f) * 0.5 + 1) * Math.PI / 4).toFloat()
        // Contrast pivots around 0.5, and lut clamps each result to 0..1.
        val t = lut { v ->
            val x = if (legacy) v + br else (if (br < 0) v * (1 + br) else v + (1 - v) * br)
            (x - 0.5f) * slope + 0.5f
        }
        return Adjustment("brit") { c -> for (i in 0..2) c[i] = t.at(c[i]) }
    }

    // MARK: - Color Balance

    private fun colorBalance(r: Bin): Adjustment {
        // Row 0 is weighted by sw (strongest at low lightness), row 1 by mw, and row 2 by hw.
        val v = Array(3) { FloatArray(3) } // [tone][c]
        for (tone in 0..2) for (i in 0..2) v[tone][i] = r.i16() / 100f
        val keep = r.u8() != 0
        val hsl = FloatArray(3)
        return Adjustment("blnc") { c ->
            rgbToHsl(c, hsl); val l = hsl[2]
            // Example: at l = 0 the weights are sw = 0.7, mw = 0 and hw = 0; at l = 0.5 they are
            // sw = 0, mw = 0.7 and hw = 0.
            val sw = ((l - 0.333f) / -0.25f + 0.5f).coerceIn(0f, 1f) * 0.7f
            val mw = ((l - 0.333f) / 0.25f + 0.5f).coerceIn(0f, 1f) *
                ((l + 0.333f - 1f) / -0.25f + 0.5f).coerceIn(0f, 1f) * 0.7f
            val hw = ((l + 0.333f - 1f) / 0.25f + 0.5f).coerceIn(0f, 1f) * 0.7f
            for (i in 0..2) c[i] = (c[i] + v[0][i] * sw + v[1][i] * mw + v[2][i] * hw).coerceIn(0f, 1f)
            if (keep) {
                // hsl still holds the original lightness here, because it must be read before
                // rgbToHsl overwrites it.
                val l0 = hsl[2]
                rgbToHsl(c, hsl)
                hslToRgb(hsl[0], hsl[1], l0, c)
            }
        }
    }

    // MARK: - Photo Filter

    private fun photoFilter(r: Bin): Adjustment {
        val ver = r.u16()
        val tc: FloatArray
        if (ver == 3) {
            val x = r.i32() / 100f; val y = r.i32() / 100f; val z = r.i32() / 100f
            // Components above 2 are taken as having one extra factor of 100 and are scaled down
            // again.
            fun norm(q: Float) = if (q > 2f) q / 100f else q
            val (X, Y, Z) = listOf(norm(x), norm(y), norm(z))
            // The XYZ value is converted to linear RGB by a fixed matrix, clamped, and then
            // encoded with toSrgb.
            tc = floatArrayOf(
                toSrgb((3.1339f * X - 1.6169f * Y - 0.4906f * Z).coerceIn(0f, 1f)),
                toSrgb((-0.9788f * X + 1.9161f * Y + 0.0334f * Z).coerceIn(0f, 1f)),
                toSrgb((0.0719f * X - 0.2290f * Y + 1.4052f * Z).coerceIn(0f, 1f)))
        } else {
            // Other versions skip a u16, read three 16-bit components, then skip the fourth.
            r.u16()
            tc = FloatArray(3) { r.u16() / 65535f }
            r.u16()
        }
        val density = r.i32() / 100f
        val preserve = r.u8() != 0
        return Adjustment("phfl") { c ->
            val y0 = lum(c)
            // Equivalent to c × (1 - density + tc × density), which blends the pixel toward itself
            // multiplied by the filter color.
            for (i in 0..2) c[i] = c[i] * (1 - density) + c[i] * tc[i] * density
            if (preserve) {
                val y1 = lum(c)
                // Rescales to the original luminance; near-black results are left alone to avoid
                // dividing by a tiny value.
                if (y1 > 1e-5f) { val k = y0 / y1; for (i in 0..2) c[i] = (c[i] * k).coerceIn(0f, 1f) }
            }
        }
    }

    // MARK: - Vibrance

    private fun vibrance(vib: Float, sat: Float) = Adjustment("vibA") { c ->
        val mx = max(c[0], max(c[1], c[2])); val mn = min(c[0], min(c[1], c[2]))
        // Saturation measured as (max - min) / max, so duller pixels receive more of the vibrance
        // amount: sOld = 0 with vib = 0.5 gives amt = 0.5.
        val sOld = if (mx > 0f) (mx - mn) / mx else 0f
        val amt = (1f - sOld) * vib + sat
        val y = lum(c)
        // Scales each channel's distance from luminance; amt = -1 collapses the pixel to gray.
        for (i in 0..2) c[i] = (y + (c[i] - y) * (1 + amt)).coerceIn(0f, 1f)
    }

    // MARK: - Black & White

    private fun blackWhite(d: Map<String, Any?>): Adjustment {
        // Stored values are percentages; a missing key uses the given default.
        fun w(k: String, def: Double) = ((num(d, k) ?: def) / 100.0).toFloat()
        val wr = w("Rd  ", 40.0); val wy = w("Yllw", 60.0); val wg = w("Grn ", 40.0)
        val wc = w("Cyn ", 60.0); val wb = w("Bl  ", 20.0); val wm = w("Mgnt", 80.0)
        // A tint is used only when useTint is true and Effects.color returns a color.
        val tint = if (d["useTint"] as? Boolean == true) Effects.color(d["tintColor"]) else null
        val tHsl = FloatArray(3)
        if (tint != null) rgbToHsl(floatArrayOf(tint.r, tint.g, tint.b), tHsl)
        return Adjustment("blwh") { c ->
            val r = c[0]; val g = c[1]; val b = c[2]
            val mn = min(r, min(g, b))
            // Gray is the minimum plus two channel differences weighted by the color weights; for
            // example, r = 1, g = 0.5, b = 0 gives 0.5 × 0.4 + 0.5 × 0.6 = 0.5.
            val gray = (when {
                r >= g && r >= b -> if (g >= b) mn + (r - g) * wr + (g - b) * wy
                                    else mn + (r - b) * wr + (b - g) * wm
                g >= r && g >= b -> if (r >= b) mn + (g - r) * wg + (r - b) * wy
                                    else mn + (g - b) * wg + (b - r) * wc
                else -> if (r >= g) mn + (b - r) * wb + (r - g) * wm
                        else mn + (b - g) * wb + (g - r) * wc
            }).coerceIn(0f, 1f)
            if (tint == null) { c[0] = gray; c[1] = gray; c[2] = gray }
            else hslToRgb(tHsl[0], tHsl[1], gray, c)
        }
    }

    // MARK: - Channel Mixer

    private fun mixer(r: Bin): Adjustment {
        r.u16()
        // In mono mode the first record drives all three outputs.
        val mono = r.u16() != 0
        val rec = Array(3) { FloatArray(5) } // per output: 3 source weights, unused slot, constant
        for (o in 0..2) for (i in 0..4) rec[o][i] = r.i16() / 100f
        return Adjustment("mixr") { c ->
            // Compute all outputs from the original values, then assign.
            val out = FloatArray(3)
            for (o in 0..2) {
                val m = if (mono) rec[0] else rec[o]
                // Slot 3 is ignored and slot 4 is added as a constant.
                out[o] = (c[0] * m[0] + c[1] * m[1] + c[2] * m[2] + m[4]).coerceIn(0f, 1f)
            }
            for (o in 0..2) c[o] = out[o]
        }
    }

    // MARK: - Selective Color

    private fun selective(r: Bin): Adjustment {
        r.u16()
        val method = r.u16() // 1 absolute, otherwise relative
        val rec = Array(10) { FloatArray(4) } // index 0 unused; 4 values per entry
        for (i in 0..9) for (k in 0..3) rec[i][k] = r.i16() / 100f
        return Adjustment("selc") { c ->
            val src = floatArrayOf(c[0], c[1], c[2])
            val mx = max(src[0], max(src[1], src[2])); val mn = min(src[0], min(src[1], src[2]))
            val mid = src[0] + src[1] + src[2] - mx - mn
            // Weights come from the original color; each entry is applied in turn.
            for (i in 1..9) {
                val adj = rec[i]
                if (adj[0] == 0f && adj[1] == 0f && adj[2] == 0f && adj[3] == 0f) continue
                val w = when (i) {
                    1 -> if (src[0] == mx) mx - mid else 0f          // max is R
                    2 -> if (src[2] == mn) mid - mn else 0f          // min is B
                    3 -> if (src[1] == mx) mx - mid else 0f          // max is G
                    4 -> if (src[0] == mn) mid - mn else 0f          // min is R
                    5 -> if (src[2] == mx) mx - mid else 0f          // max is B
                    6 -> if (src[1] == mn) mid - mn else 0f          // min is G
                    7 -> if (mn > 0.5f) (mn - 0.5f) * 2f else 0f     // light colors
                    // Example: mx = 0.75 and mn = 0.25 give 0.5; saturated extremes can go
                    // negative and are then skipped below.
                    8 -> 1f - (abs(mx - 0.5f) + abs(mn - 0.5f))      // mid tones
                    9 -> if (mx < 0.5f) (0.5f - mx) * 2f else 0f     // dark colors
                    else -> 1f
                }
                if (w <= 0f) continue
                // In relative mode each change is scaled by the original cyan, magenta or yellow
                // amount; absolute mode uses 1.
                val cmy = floatArrayOf(1 - src[0], 1 - src[1], 1 - src[2])
                val mult = floatArrayOf(
                    if (method == 1) 1f else cmy[0],
                    if (method == 1) 1f else cmy[1],
                    if (method == 1) 1f else cmy[2])
                for (ch in 0..2) {
                    // The fourth value is added to every channel.
                    val adjAmt = adj[ch] * mult[ch] + adj[3] * (if (method == 1) 1f else cmy[ch])
                    // The clamp keeps the shift within -(1 - src)..src before it is weighted and
                    // subtracted.
                    c[ch] = (c[ch] - adjAmt.coerceIn(-cmy[ch], 1f - cmy[ch]) * w).coerceIn(0f, 1f)
                }
            }
        }
    }

    // MARK: - Gradient Map

    private fun gradientMap(r: Bin): Adjustment? {
        // Skips the version, reads the reverse flag, then skips a byte and the gradient name.
        r.u16()
        val reverse = r.u8() != 0
        r.u8()
        r.ustr()
        val n = r.u16()
        data class Stop(val loc: Float, val mid: Float, val c: FloatArray)
        val stops = (0 until n).map {
            // Locations are scaled by 4096 into 0..1, and midpoints are percentages.
            val loc = r.i32() / 4096f
            val mid = r.i32() / 100f
            val mode = r.u16()
            val v = IntArray(4) { r.u16() }
            r.skip(2)
            // Mode 0 reads RGB; any other mode uses the first component as gray.
            val col = if (mode == 0)
                floatArrayOf(v[0] / 65535f, v[1] / 65535f, v[2] / 65535f)
            else { val gg = v[0] / 65535f; floatArrayOf(gg, gg, gg) }
            Stop(loc, mid, col)
        }.sortedBy { it.loc }
        // A gradient with no stops gives no adjustment.
        if (stops.isEmpty()) return null
        val table = Array(256) { i ->
            var t = i / 255f
            if (reverse) t = 1 - t
            // A t before the first stop or past the last stop keeps that edge color; copyOf keeps
            // table rows separate from the stop arrays.
            val idx = stops.indexOfFirst { it.loc >= t }
            when {
                idx < 0 -> stops.last().c.copyOf()
                idx == 0 -> stops.first().c.copyOf()
                else -> {
                    val a = stops[idx - 1]; val b = stops[idx]
                    val f = if (b.loc > a.loc) (t - a.loc) / (b.loc - a.loc) else 0f
                    // midpoint bias
                    val mp = b.mid.coerceIn(0.01f, 0.99f)
                    // The midpoint remaps f so that f = mp lands at 0.5; for example, mp = 0.25
                    // and f = 0.125 give 0.25.
                    val ff = if (f < mp) f / mp * 0.5f
                             else 0.5f + ((f - mp) / (1 - mp)) * 0.5f
                    FloatArray(3) { ch -> a.c[ch] + (b.c[ch] - a.c[ch]) * ff }
                }
            }
        }
        return Adjustment("grdm") { c ->
            val y = (lum(c) * 255).roundToInt().coerceIn(0, 255)
            table[y].copyInto(c)
        }
    }
}
