package com.talrito.psd

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Read-only timeline-animation queries: the active animated values of a layer or document at a given
 * time (opacity over time, sheet transform over time, global-light direction/altitude).
 *
 * Times are rationals {numerator, denominator}; we work in seconds. Key lists are read defensively with
 * `num`/`obj`/`list`, so an unfamiliar `animKey` schema degrades to "property not animated".
 */
object Timeline {

    /** Rational {numerator, denominator} → seconds, or null if absent/zero-denominator. */
    fun sec(m: Map<String, Any?>?): Double? {
        if (m == null) return null
        val n = num(m, "numerator") ?: return null
        val d = num(m, "denominator") ?: return null
        // A zero denominator yields null instead of an infinite or NaN time.
        return if (d == 0.0) null else n / d
    }

    /** The document's current time (seconds). */
    fun docTime(psd: PsdFile): Double? = sec(psd.timelineInfo?.let { obj(it, "time") })

    /** Whether the layer is visible at [t] (honours the timeScope in/out; no scope ⇒ always). */
    fun active(l: Layer, t: Double): Boolean {
        val timeline = l.timeline ?: return true
        val ts = obj(timeline, "timeScope") ?: return true
        val start = sec(obj(ts, "Strt")) ?: 0.0
        val tin = sec(obj(ts, "inTime")) ?: return true
        val tout = sec(obj(ts, "outTime")) ?: return true
        if (tout <= tin) return true                // degenerate/empty scope: don't hide
        // Half-open window shifted by Strt: Strt 1, inTime 0, outTime 2 shows the layer for t in
        // [1, 3).
        return t >= start + tin - 1e-9 && t < start + tout - 1e-9
    }

    // ---- animated property values -------------------------------------------------------

    /** The global-light key active at [t] (step hold: the latest key with time <= t, else the first). */
    fun globalLight(psd: PsdFile, t: Double): Pair<Double, Double>? {
        val tl = psd.timelineInfo ?: return null
        val tr = list(tl, "globalTrackList")?.mapNotNull { it as? Map<String, Any?> }
            ?.firstOrNull { it["trackID"] == "globalLightingTrack" } ?: return null
        if (bool(tr, "enab") == false) return null
        val keys = list(tr, "keyList") ?: return null
        var best: Pair<Double, Double>? = null; var bestT = Double.NEGATIVE_INFINITY
        var first: Pair<Double, Double>? = null; var firstT = Double.POSITIVE_INFINITY
        for (k in keys) {
            val km = k as? Map<String, Any?> ?: continue
            val kt = sec(obj(km, "time")) ?: continue
            val ak = obj(km, "animKey") ?: continue
            val a = num(ak, "gblA") ?: continue
            // A key without its own altitude takes the document's global altitude.
            val v = a to (num(ak, "globalAltitude") ?: psd.globalAltitude)
            // The tolerance lets a key at exactly t win despite rounding in the rational division.
            if (kt <= t + 1e-9 && kt > bestT) { bestT = kt; best = v }
            if (kt < firstT) { firstT = kt; first = v }
        }
        // When every key lies after t, the earliest key is used.
        return best ?: first
    }

    /** The document timeline duration in seconds. */
    fun duration(psd: PsdFile): Double? = sec(psd.timelineInfo?.let { obj(it, "duration") })

    /** The document frame rate; 30 when unknown. */
    fun frameRate(psd: PsdFile): Double =
        psd.timelineInfo?.let { num(it, "frameRate") } ?: 30.0

    /** A layer's LOCAL animation time (document time minus its timeScope offset). */
    fun localTime(l: Layer, t: Double): Double {
        val strt = l.timeline?.let { obj(it, "timeScope")?.let { ts -> obj(ts, "Strt") } }
        // Strt 2 s at document time 5 s gives local time 3 s.
        return t - (sec(strt) ?: 0.0)
    }

    /** The timed keys of the enabled track [id], sorted by time, or null if there are none. */
    private fun track(l: Layer, id: String): List<Map<String, Any?>>? {
        val timeline = l.timeline ?: return null
        val tr = list(timeline, "trackList")?.mapNotNull { it as? Map<String, Any?> }
            ?.firstOrNull { it["trackID"] == id } ?: return null
        if (bool(tr, "enab") == false) return null
        // Keys whose time does not parse are dropped, so callers may assume every kept key has a
        // time.
        return list(tr, "keyList")?.mapNotNull { it as? Map<String, Any?> }
            ?.filter { sec(obj(it, "time")) != null }
            ?.sortedBy { sec(obj(it, "time")) }
            ?.takeIf { it.isNotEmpty() }
    }

    /** Bracketing keys around [t] + normalised segment position (hold segments report frac 0). */
    private fun bracket(keys: List<Map<String, Any?>>, t: Double): Triple<Map<String, Any?>, Map<String, Any?>, Double> {
        // Before the first key, its value holds. The !! relies on track() having filtered out
        // untimed keys.
        if (t <= sec(obj(keys.first(), "time"))!!) return Triple(keys.first(), keys.first(), 0.0)
        for (i in 0 until keys.size - 1) {
            val ta = sec(obj(keys[i], "time"))!!; val tb = sec(obj(keys[i + 1], "time"))!!
            if (t < tb) {
                val hold = (keys[i]["animInterpStyle"] as? String)?.trim() == "hold"
                // ta 1, tb 3, t 2 gives frac 0.5. Keys at equal times give 0 rather than dividing
                // by zero.
                val frac = if (hold || tb <= ta) 0.0 else (t - ta) / (tb - ta)
                return Triple(keys[i], keys[i + 1], frac)
            }
        }
        // At or after the last key, its value holds.
        return Triple(keys.last(), keys.last(), 0.0)
    }

    /** Animated opacity (0..255) at [t], or null if not opacity-animated. Linear between keys. */
    fun opacity(l: Layer, t: Double): Int? {
        val keys = track(l, "opacityTrack") ?: return null
        val (a, b, f) = bracket(keys, localTime(l, t))
        val va = obj(a, "animKey")?.let { num(it, "Opct") } ?: return null
        // A missing end value holds the start value.
        val vb = obj(b, "animKey")?.let { num(it, "Opct") } ?: va
        // Opct runs 0..100: 50 × 2.55 = 127.5, which rounds to 128.
        return Math.round((va + (vb - va) * f) * 2.55).toInt().coerceIn(0, 255)
    }

    /**
     * The layer's sheetTransform as a 2D affine [a,b,c,d,tx,ty] at [t]:
     * `M = T · Rot · Skew · Scl`.
     */
    fun transform(l: Layer, t: Double): DoubleArray? {
        val keys = track(l, "sheetTransformTrack") ?: return null
        val (a, b, f) = bracket(keys, localTime(l, t))
        val ka = obj(a, "animKey") ?: return null
        val kb = obj(b, "animKey") ?: ka
        fun v(k: Map<String, Any?>, o: String, c: String, d: Double) = (obj(k, o)?.let { num(it, c) }) ?: d
        fun lerp(o: String, c: String, d: Double) = v(ka, o, c, d) + (v(kb, o, c, d) - v(ka, o, c, d)) * f
        val sx = lerp("Scl ", "Hrzn", 1.0);   val sy = lerp("Scl ", "Vrtc", 1.0)
        val kx = Math.toRadians(lerp("Skew", "Hrzn", 0.0))
        val ky = Math.toRadians(lerp("Skew", "Vrtc", 0.0))
        val rotA = num(ka, "rotation") ?: 0.0
        // Degrees interpolate linearly with no wrap, so 350 → 10 sweeps back through 180.
        val rot = Math.toRadians(rotA + ((num(kb, "rotation") ?: rotA) - rotA) * f)
        val tx = lerp("translation", "Hrzn", 0.0); val ty = lerp("translation", "Vrtc", 0.0)
        // M = Rot · Skew · Scl
        val sa = sx; val sc = tan(kx) * sy; val sb = tan(ky) * sx; val sd = sy
        val cs = cos(rot); val sn = sin(rot)
        // Rotation is applied after skew and scale. Translation is added last, unrotated.
        return doubleArrayOf(cs * sa - sn * sb, sn * sa + cs * sb, cs * sc - sn * sd, sn * sc + cs * sd, tx, ty)
    }

    // ---- affine helpers (x' = a·x + c·y + tx, y' = b·x + d·y + ty) ----

    /** r = p ∘ q (apply q first, then p). */
    fun mul(p: DoubleArray, q: DoubleArray): DoubleArray = doubleArrayOf(
        p[0] * q[0] + p[2] * q[1], p[1] * q[0] + p[3] * q[1],
        p[0] * q[2] + p[2] * q[3], p[1] * q[2] + p[3] * q[3],
        p[0] * q[4] + p[2] * q[5] + p[4], p[1] * q[4] + p[3] * q[5] + p[5],
    )

    /** Inverse affine, or null if singular. */
    fun inv(m: DoubleArray): DoubleArray? {
        val det = m[0] * m[3] - m[1] * m[2]
        // A near-zero determinant counts as singular, so a collapsed layer has no inverse.
        if (Math.abs(det) < 1e-12) return null
        val a = m[3] / det; val b = -m[1] / det; val c = -m[2] / det; val d = m[0] / det
        // The translation is −A⁻¹·t: scale 2 with tx 4 inverts to scale 0.5 with tx −2.
        return doubleArrayOf(a, b, c, d, -(m[4] * a + m[5] * c), -(m[4] * b + m[5] * d))
    }
}
