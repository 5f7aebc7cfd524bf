/*
 * Interpolates gradient color and opacity at a position t in 0..1 from stop lists sorted by
 * location, warping each segment by its end stop's midpoint. parse builds a Gradient from a
 * descriptor map and returns null when there is no Clrs list.
 */
package com.talrito.psd

/**
 * 渐变 stops（颜色 + 透明度），色标/透明标的中点(midpoint)插值。
 * Location 为 0..4096，按 /4096；Midpoint 按 /100。
 */
internal class Gradient(
    private val colors: List<Triple<Float, Rgb, Float>>, // (location 0..1, color, midpoint 0..1)
    private val alphas: List<Triple<Float, Float, Float>>, // (location, opacity 0..1, midpoint)
) {
    private fun seg(t: Float, locs: List<Float>, mids: List<Float>): Triple<Int, Int, Float> {
        if (t <= locs.first()) return Triple(0, 0, 0f)
        if (t >= locs.last()) return Triple(locs.size - 1, locs.size - 1, 0f)
        // The linear search assumes locations are ascending, which parse ensures by sorting.
        var i = 0; while (i < locs.size - 2 && t > locs[i + 1]) i++
        val l0 = locs[i]; val l1 = locs[i + 1]
        // Coincident stops give u = 0, so the first stop's value is used.
        val u = if (l1 > l0) (t - l0) / (l1 - l0) else 0f
        // 中点偏移：mid∈[0.01,0.99]
        val m = mids[i + 1].coerceIn(0.01f, 0.99f)
        // Maps the midpoint m to 0.5. With m = 0.25 and u = 0.5, eased = 0.5 + 0.5 * 0.25 / 0.75 ≈
        // 0.667.
        val eased = if (u < m) 0.5f * (u / m) else 0.5f + 0.5f * ((u - m) / (1f - m))
        return Triple(i, i + 1, eased)
    }

    fun color(t: Float): Rgb {
        // seg needs at least one stop, so an empty list returns early.
        if (colors.isEmpty()) return Rgb(0f, 0f, 0f)
        val (a, b, u) = seg(t, colors.map { it.first }, colors.map { it.third })
        val ca = colors[a].second; val cb = colors[b].second
        return Rgb(ca.r + (cb.r - ca.r) * u, ca.g + (cb.g - ca.g) * u, ca.b + (cb.b - ca.b) * u)
    }

    fun alpha(t: Float): Float {
        // No opacity stops means the gradient is fully opaque.
        if (alphas.isEmpty()) return 1f
        val (a, b, u) = seg(t, alphas.map { it.first }, alphas.map { it.third })
        return alphas[a].second + (alphas[b].second - alphas[a].second) * u
    }

    companion object {
        fun parse(d: Map<String, Any?>?): Gradient? {
            if (d == null) return null
            val cs = list(d, "Clrs")?.filterIsInstance<Map<String, Any?>>() ?: return null
            // 前景/背景色 stop（Type FrgC/BckC，非字面量）这里标 0/1 占位。
            val colors = cs.map { s ->
                val ty = s["Type"] as? String
                val c = when {
                    // Foreground and background stops get fixed black and white.
                    ty == "FrgC" -> Rgb(0f, 0f, 0f) // 前景色
                    ty == "BckC" -> Rgb(1f, 1f, 1f) // 背景色
                    else -> Effects.color(s["Clr "])
                }
                // A missing Lctn means 0, and a missing Mdpn means 50, which becomes 0.5.
                Triple(((num(s, "Lctn") ?: 0.0) / 4096.0).toFloat(), c, ((num(s, "Mdpn") ?: 50.0) / 100.0).toFloat())
            }.sortedBy { it.first }
            val trns = (list(d, "Trns") ?: emptyList()).filterIsInstance<Map<String, Any?>>()
            // alpha 默认 100%。
            val alphas = trns.map { s ->
                Triple(((num(s, "Lctn") ?: 0.0) / 4096.0).toFloat(), ((num(s, "Opct") ?: 100.0) / 100.0).toFloat(), ((num(s, "Mdpn") ?: 50.0) / 100.0).toFloat())
            }.sortedBy { it.first }
            return Gradient(colors, alphas)
        }
    }
}
