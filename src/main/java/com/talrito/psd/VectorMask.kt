/*
 * Parses a vector mask record into closed, flattened polygons and rasterizes them into per-pixel
 * coverage in canvas space. parse reads the flags header, then walks fixed 26-byte records.
 * Subpath records set a knot count and combine op. Knot records collect control triples until that
 * count is reached, and flatten turns each knot list into a polyline of normalized points.
 * coverageRect rasterizes each path in order, folds it into a running coverage array with soft
 * boolean ops, then applies inversion. coverage caches the whole-canvas result per size, and
 * bounds gives a pixel box outside which coverage stays zero.
 */
package com.talrito.psd

import kotlin.math.ceil
import kotlin.math.floor

/**
 * 矢量蒙版。
 * 头部 8 字节：4 字节（忽略）+ 标志（bit0 反相，bit2 禁用）。
 * 然后一串 26 字节记录：2-byte selector（0/3=子路径记录数与运算，1/2/4/5=knot，8=初始填充）+ 6 个 8.24 定点坐标。
 * 坐标按文档宽高归一化；输出在画布本地空间。
 */
class VectorMask(val invert: Boolean, val disabled: Boolean, val paths: List<Pair<Int, DoubleArray>>, val startFilled: Boolean) {
    val enabled get() = !disabled

    /**
     * Last whole-canvas result keyed by width and height; a hit returns the same array instance
     * again.
     */
    private var cache: Triple<Int, Int, FloatArray>? = null

    /** 在画布本地空间光栅化覆盖率（每行 4 次纵向超采样）。应用到像素 alpha 即可。 */
    @Synchronized
    fun coverage(w: Int, h: Int): FloatArray {
        val c = cache
        if (c != null && c.first == w && c.second == h) return c.third
        val r = coverageRect(w, h, 0, 0, w, h)
        cache = Triple(w, h, r)
        return r
    }

    /** 仅计算指定矩形内的覆盖率（文档坐标，原点为画布左上），避免分配整画布数组。 */
    fun coverageRect(w: Int, h: Int, rx: Int, ry: Int, rw: Int, rh: Int): FloatArray {
        // Masks with the initial-fill record start fully covered, so later paths carve from a
        // filled canvas.
        val cur = FloatArray(rw * rh) { if (startFilled) 1f else 0f }
        var first = true
        for ((op, pts) in paths) {
            val s = rasterize(pts, w, h, rx, ry, rw, rh)
            // 未预填充时，第一条路径无论报什么运算都按加法合并。
            val effOp = if (first && !startFilled) 1 else op
            for (i in cur.indices) {
                val a = cur[i]; val b = s[i]
                // Values stay in 0..1. With a=0.5 and b=0.5: op 1 gives 0.75, op 2 gives 0.25, op
                // 0 gives 0.5, op 3 gives 0.25.
                cur[i] = when (effOp) {
                    1 -> a + b - a * b          // Replace → addition
                    2 -> a * (1f - b)           // Subtract
                    0 -> a + b - 2f * a * b    // Xor
                    3 -> a * b                  // Intersect
                    else -> a + b - a * b
                }
            }
            first = false
        }
        // Inversion runs after every path has been combined, so it flips the final result rather
        // than any single path.
        if (invert) for (i in cur.indices) cur[i] = 1f - cur[i]
        return cur
    }

    /** 非反相且未预填充时，所有路径点的包围盒（x0,y0,x1,y1），裁到画布范围内。否则返回 null。 */
    fun bounds(w: Int, h: Int): IntArray? {
        // Inverted or prefilled masks can cover pixels far from any path point, so no tight box
        // exists for them.
        if (paths.isEmpty() || invert || startFilled) return null
        var x0 = Double.MAX_VALUE; var y0 = Double.MAX_VALUE; var x1 = -Double.MAX_VALUE; var y1 = -Double.MAX_VALUE
        for ((_, p) in paths) {
            var i = 0
            while (i < p.size) {
                x0 = minOf(x0, p[i] * w); x1 = maxOf(x1, p[i] * w)
                y0 = minOf(y0, p[i + 1] * h); y1 = maxOf(y1, p[i + 1] * h)
                i += 2
            }
        }
        // Example: x spanning 0.1 to 0.355 with w=100 gives 10 and 36 after floor and ceil, so
        // partial edge pixels are kept.
        return intArrayOf(floor(x0).toInt().coerceIn(0, w), floor(y0).toInt().coerceIn(0, h), ceil(x1).toInt().coerceIn(0, w), ceil(y1).toInt().coerceIn(0, h))
    }

    companion object {
        /**
         * Number of horizontal sample lines per pixel row.
         */
        private const val SUB = 4

        fun parse(b: ByteArray): VectorMask? {
            val r = Bin(b)
            if (b.size < 8) return null
            r.i32(); val flags = r.i32()

            val paths = mutableListOf<Pair<Int, DoubleArray>>()
            var knots = ArrayList<DoubleArray>() // each: preceding x,y, anchor x,y, leaving x,y → flatten
            var remaining = 0; var op = 1
            var startFilled = false

            // 8.24 fixed point: 8388608 / 16777216 = 0.5 of the document size.
            fun fix(): Double = r.i32() / 16777216.0

            // Subpaths with fewer than two knots are dropped, and the knot list is reset either
            // way.
            fun flush() { if (knots.size >= 2) paths.add(op to flatten(knots)); knots = ArrayList() }

            // A trailing fragment shorter than 26 bytes is ignored.
            while (r.p + 26 <= b.size) {
                val start = r.p
                val sel = r.u16()
                when (sel) {
                    // Op -1 is read as 1, which coverageRect combines as a union.
                    0, 3 -> { flush(); remaining = r.u16(); op = r.i16().let { if (it == -1) 1 else it } }
                    1, 2, 4, 5 -> {
                        // Knots that arrive outside an announced count are skipped.
                        if (remaining > 0) {
                            // The file stores y before x, and the knot is rebuilt as x,y pairs.
                            val py = fix(); val px = fix(); val ay = fix(); val ax = fix(); val ly = fix(); val lx = fix()
                            knots.add(doubleArrayOf(px, py, ax, ay, lx, ly)) // preceding, anchor, leaving
                            remaining--
                            if (remaining == 0) flush()
                        }
                    }
                    8 -> startFilled = r.u16() == 1
                }
                // Each record is exactly 26 bytes, whatever the branch read.
                r.p = start + 26
            }
            // Emits a subpath whose announced count was not used up before the data ended.
            flush()
            return VectorMask(flags and 1 != 0, flags and 4 != 0, paths, startFilled)
        }

        fun rasterize(pts: DoubleArray, w: Int, h: Int, rx: Int = 0, ry: Int = 0, rw: Int = w, rh: Int = h): FloatArray {
            val cov = FloatArray(rw * rh)
            val n = pts.size / 2
            // Fewer than three vertices enclose no area.
            if (n < 3) return cov
            val xs = DoubleArray(n) { pts[it * 2] * w }; val ys = DoubleArray(n) { pts[it * 2 + 1] * h }
            // Rows are limited to the canvas, the requested rectangle and the polygon's vertical
            // extent.
            val y0 = maxOf(0, ry, floor(ys.min()).toInt()); val y1 = minOf(h - 1, ry + rh - 1, ceil(ys.max()).toInt())
            // crossings: Pair(x, +1 if edge goes downward, -1 if upward)
            val crossings = ArrayList<Pair<Double, Int>>()
            val row = FloatArray(w + 1)
            for (py in y0..y1) {
                row.fill(0f)
                for (s in 0 until SUB) {
                    // Sample lines sit at quarter-pixel centres: py+0.125, 0.375, 0.625 and 0.875.
                    val sy = py + (s + 0.5) / SUB
                    crossings.clear()
                    for (i in 0 until n) {
                        val j = (i + 1) % n; val yA = ys[i]; val yB = ys[j]
                        // The half-open test counts a shared vertex once and skips horizontal
                        // edges.
                        if ((yA <= sy && yB > sy) || (yB <= sy && yA > sy)) {
                            val t = (sy - yA) / (yB - yA)
                            crossings.add((xs[i] + t * (xs[j] - xs[i])) to (if (yB > yA) 1 else -1))
                        }
                    }
                    if (crossings.isEmpty()) continue
                    // sort by x and apply non-zero winding
                    if (crossings.size > 1) crossings.sortBy { it.first }
                    var winding = 0
                    // Non-zero winding fills the gap between crossing k and k+1 whenever the
                    // running sum is not zero.
                    for (k in 0 until crossings.size - 1) {
                        winding += crossings[k].second
                        if (winding != 0) {
                            val xa = crossings[k].first.coerceIn(0.0, w.toDouble())
                            val xb = crossings[k + 1].first.coerceIn(0.0, w.toDouble())
                            if (xb <= xa) continue
                            val ia = floor(xa).toInt(); val ib = floor(xb).toInt()
                            val wgt = 1f / SUB
                            // Each sample line adds a quarter of the covered length. For xa=2.25
                            // and xb=4.5, row[2] gets 0.1875, row[3] gets 0.25 and row[4] gets
                            // 0.125.
                            if (ia == ib) { if (ia < w) row[ia] += (wgt * (xb - xa)).toFloat() }
                            else {
                                row[ia] += (wgt * (ia + 1 - xa)).toFloat()
                                for (x in ia + 1 until ib) row[x] += wgt
                                if (ib < w) row[ib] += ((xb - ib) * wgt).toFloat()
                            }
                        }
                    }
                }
                val off = (py - ry) * rw
                // Only pixels inside both the rectangle and the canvas are written. The others
                // stay zero.
                for (x in 0 until rw) { val gx = rx + x; if (gx in 0 until w) cov[off + x] = row[gx].coerceIn(0f, 1f) }
            }
            return cov
        }

        private fun flatten(k: List<DoubleArray>): DoubleArray {
            val out = ArrayList<Double>()
            for (i in k.indices) {
                // The last knot pairs with the first, which closes the shape.
                val a = k[i]; val b = k[(i + 1) % k.size]
                // a, b: preceding x,y, anchor x,y, leaving x,y
                val p0x = a[2]; val p0y = a[3]
                val p0ox = a[4]; val p0oy = a[5]
                val p1ix = b[0]; val p1iy = b[1]
                val p1x = b[2]; val p1y = b[3]
                // A segment whose control points equal their anchors emits only its start anchor.
                // Curves emit 24 samples. t=1 is never emitted because the next segment starts
                // there.
                val isLine = p0ox == p0x && p0oy == p0y && p1ix == p1x && p1iy == p1y
                val steps = if (isLine) 1 else 24
                for (s in 0 until steps) {
                    val t = s.toDouble() / steps; val mt = 1 - t
                    out.add(mt * mt * mt * p0x + 3 * mt * mt * t * p0ox + 3 * mt * t * t * p1ix + t * t * t * p1x)
                    out.add(mt * mt * mt * p0y + 3 * mt * mt * t * p0oy + 3 * mt * t * t * p1iy + t * t * t * p1y)
                }
            }
            return out.toDoubleArray()
        }
    }
}
