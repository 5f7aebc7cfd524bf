/*
 * Turns a Curves descriptor into a 1024-entry lookup table and maps 0..1 values through it. of
 * parses, sorts and deduplicates the control points and rejects identity curves. curveLut then
 * splits the points at non-smooth points, solves a natural cubic spline per segment and samples
 * it. at interpolates linearly between table entries, and apply runs at over an array in place.
 */
package com.talrito.psd

import kotlin.math.abs

/**
 * Curves 曲线查表（0..1 域）。at() 线性插值；apply() 原位变换。
 *  - "Crv " 列表给出控制点 Hrzn/Vrtc（0..255）与 Cnty（平滑标记），按 Hrzn 升序去重。
 *  - 平滑点之间用自然三次样条，非平滑点处分段。
 */
class Contour private constructor(private val lut: FloatArray) {

    fun at(v: Float): Float {
        // With 1024 entries, v = 0.5 gives x = 511.5, i = 511 and f = 0.5, the average of two
        // neighbours; v = 1 caps i at 1022, so f = 1 returns the last entry.
        val x = (v.coerceIn(0f, 1f)) * (lut.size - 1)
        val i = x.toInt().coerceAtMost(lut.size - 2)
        val f = x - i
        return lut[i] * (1 - f) + lut[i + 1] * f
    }

    fun apply(a: FloatArray) { for (i in a.indices) a[i] = at(a[i]) }

    companion object {
        /** 从 descriptor 取 Curves 映射；没有 Curves 或退化为恒等则返回 null */
        fun of(d: Any?): Contour? {
            val m = d as? Map<*, *> ?: return null
            val crv = m["Crv "] as? List<*> ?: return null
            val pts = crv.mapNotNull { p ->
                val q = p as? Map<*, *> ?: return@mapNotNull null
                val x = (q["Hrzn"] as? Number)?.toDouble() ?: return@mapNotNull null
                val y = (q["Vrtc"] as? Number)?.toDouble() ?: return@mapNotNull null
                // A missing Cnty counts as smooth; only an explicit false marks a break.
                Triple(x / 255.0, y / 255.0, q["Cnty"] != false)
            }.sortedBy { it.first }.distinctBy { it.first }
            if (pts.size < 2) return null
            // 恒等：所有点都在对角线上且覆盖 0..1
            if (pts.all { abs(it.first - it.second) < 1e-6 } &&
                pts.first().first <= 1e-6 && pts.last().first >= 0.999999) return null
            return Contour(curveLut(pts.map { it.first }, pts.map { it.second },
                pts.map { it.third }, 1024))
        }

        /** 控制点（x 升序）+ 平滑标记 → n 点查表，分段自然三次样条 */
        fun curveLut(xs: List<Double>, ys: List<Double>, smooth: List<Boolean>, n: Int): FloatArray {
            val out = FloatArray(n)
            // 分段边界：在非平滑点处断开，下一段从该点起
            val segs = ArrayList<IntRange>()
            var s = 0
            // A segment closes at each non-smooth point and at the last point, and the next one
            // starts on that same point, so neighbouring segments share an endpoint; the first
            // point's flag is never read.
            for (i in 1 until xs.size) if (!smooth[i] || i == xs.size - 1) { segs.add(s..i); s = i }
            // 每段的样条系数（自然端点二阶导=0）
            val coef = segs.map { r -> spline(xs.slice(r), ys.slice(r)) }
            for (k in 0 until n) {
                val x = k.toDouble() / (n - 1)
                val v = if (x <= xs.first()) ys.first() else if (x >= xs.last()) ys.last() else {
                    val si = segs.indexOfFirst { x <= xs[it.last] }.coerceAtLeast(0)
                    evalSpline(xs.slice(segs[si]), ys.slice(segs[si]), coef[si], x)
                }
                out[k] = v.coerceIn(0.0, 1.0).toFloat()
            }
            return out
        }

        /** 自然三次样条二阶导（三对角方程求解），返回每节点 m_i */
        private fun spline(x: List<Double>, y: List<Double>): DoubleArray {
            val n = x.size
            val m = DoubleArray(n)
            // With two points all second derivatives stay 0, so the segment is a straight line.
            if (n < 3) return m
            val a = DoubleArray(n); val b = DoubleArray(n); val c = DoubleArray(n); val r = DoubleArray(n)
            // b = 1, with a, c and r left at 0 at both ends, pins m to 0 at the ends, which is the
            // natural boundary.
            b[0] = 1.0; b[n - 1] = 1.0
            for (i in 1 until n - 1) {
                val h0 = x[i] - x[i - 1]; val h1 = x[i + 1] - x[i]
                a[i] = h0 / 6; b[i] = (h0 + h1) / 3; c[i] = h1 / 6
                r[i] = (y[i + 1] - y[i]) / h1 - (y[i] - y[i - 1]) / h0
            }
            for (i in 1 until n) { val w = a[i] / b[i - 1]; b[i] -= w * c[i - 1]; r[i] -= w * r[i - 1] }
            m[n - 1] = r[n - 1] / b[n - 1]
            for (i in n - 2 downTo 0) m[i] = (r[i] - c[i] * m[i + 1]) / b[i]
            return m
        }

        private fun evalSpline(x: List<Double>, y: List<Double>, m: DoubleArray, v: Double): Double {
            // Walks to the interval containing v, stopping at the last interval.
            var i = 0; while (i < x.size - 2 && v > x[i + 1]) i++
            val h = x[i + 1] - x[i]; if (h <= 0) return y[i]
            val t1 = (x[i + 1] - v) / h; val t2 = (v - x[i]) / h
            return y[i] * t1 + y[i + 1] * t2 + ((t1 * t1 * t1 - t1) * m[i] + (t2 * t2 * t2 - t2) * m[i + 1]) * h * h / 6
        }
    }
}
