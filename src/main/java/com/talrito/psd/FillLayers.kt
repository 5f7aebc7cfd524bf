/*
 * Builds separate red, green and blue float planes of w by h pixels for a fill descriptor keyed by
 * one of KEYS. Solid fills flood each plane with one color, gradient fills evaluate a gradient at
 * each pixel centre relative to an alignment box, and pattern fills tile a looked-up pattern with
 * scale and phase offset. An unknown key or a missing gradient or pattern returns null instead of
 * planes.
 */
package com.talrito.psd

import kotlin.math.floor

/** Fill-layer generators (gradient / pattern / solid-color fills) — r g b buffers. */
object FillLayers {
    val KEYS = setOf("SoCo", "GdFl", "PtFl")

    fun generate(key: String, d: Map<String, Any?>, w: Int, h: Int, patterns: Map<String, Pattern>, box: IntArray?): Triple<FloatArray, FloatArray, FloatArray>? {
        val r = FloatArray(w * h); val g = FloatArray(w * h); val b = FloatArray(w * h)
        when (key) {
            "SoCo" -> { val c = Effects.color(d["Clr "]); r.fill(c.r); g.fill(c.g); b.fill(c.b) }
            "GdFl" -> {
                val grad = Gradient.parse(d.obj("Grad")) ?: return null
                // Default alignment ties the fill to the layer box when present.
                val bx = box ?: intArrayOf(0, 0, w, h)
                // Alignment is on unless "Algn" is exactly false: a missing key uses the layer
                // box, and false uses the whole canvas.
                val bb = if (d["Algn"] != false) bx else intArrayOf(0, 0, w, h)
                for (y in 0 until h) for (x in 0 until w) {
                    // The box is read as left, top, right, bottom, and the gradient gets pixel
                    // centres with the box origin and size.
                    val t = Effects.gradientT(d, x + .5f, y + .5f, bb[0].toFloat(), bb[1].toFloat(), (bb[2] - bb[0]).toFloat(), (bb[3] - bb[1]).toFloat())
                    val c = grad.color(t)
                    val i = y * w + x; r[i] = c.r; g[i] = c.g; b[i] = c.b
                }
            }
            "PtFl" -> {
                val pt = (d.obj("Ptrn")?.get("Idnt") as? String)?.let { patterns[it] } ?: return null
                // "Scl " is a percent, 100 by default, and is kept at 0.01 or above so the
                // division below never uses zero; 50 gives 0.5, so each pattern pixel covers two
                // canvas pixels.
                val sc = ((d.num("Scl ") ?: 100.0) / 100.0).toFloat().coerceAtLeast(0.01f)
                val ph = d.obj("phase")
                val ox = (ph?.num("Hrzn") ?: 0.0).toFloat(); val oy = (ph?.num("Vrtc") ?: 0.0).toFloat()
                for (y in 0 until h) for (x in 0 until w) {
                    // floorMod wraps negative coordinates into range: with x 0, ox 3, sc 1 and
                    // width 8, floor(-2.5) is -3, which wraps to 5.
                    val px = Math.floorMod(floor((x + .5f - ox) / sc).toInt(), pt.w)
                    val py = Math.floorMod(floor((y + .5f - oy) / sc).toInt(), pt.h)
                    // pt.rgb stores three floats per pixel in row-major order.
                    val k = (py * pt.w + px) * 3
                    val i = y * w + x; r[i] = pt.rgb[k]; g[i] = pt.rgb[k + 1]; b[i] = pt.rgb[k + 2]
                }
            }
            else -> return null
        }
        return Triple(r, g, b)
    }
}
