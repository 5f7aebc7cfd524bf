/*
 * Turns a smart object's vectorWarp descriptor into a pixel-space grid of cubic Bezier control
 * points, and evaluates that grid as a point mapping. meshOf chooses a path by warpStyle. Custom
 * warps reuse stored points and fit anchor edges to them. Cylinder builds a normalized 4×13 grid.
 * Presets build one normalized 4×4 patch through shape, an optional transpose and a perspective
 * step. Normalized results are scaled into bounds, and eval turns a Mesh into a closure that
 * locates the anchor segment and sums 16 Bernstein-weighted control points.
 */
package com.talrito.psd

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/** 智能对象变形（`vectorWarp`）：预设样式、圆柱变形（warpCylinder）与自定义变形（warpCustom）统一落成
 *  双三次 Bezier 控点网格（像素 = bounds + 归一化坐标·尺寸）。`warpStyle` 为 warpNone 或无法识别时
 *  返回 null。 */
object Warp {
    /**
     * The only style names meshOf treats as presets; any other style except warpCustom, warpNone
     * and warpCylinder yields a null mesh.
     */
    val presets = listOf(
        "warpArc", "warpArcLower", "warpArcUpper", "warpArch", "warpBulge",
        "warpShellLower", "warpShellUpper", "warpFlag", "warpWave", "warpFish",
        "warpRise", "warpFisheye", "warpInflate", "warpSqueeze", "warpTwist"
    )

    /** vectorWarp 的内容范围（像素）：取 bounds 的 Left/Top/Rght/Btom，缺省取 0 / 智能对象本征尺寸；
     *  宽或高不为正时退回智能对象本征尺寸。 */
    fun bounds(so: SmartObjectInfo): Bounds {
        val b = so.warp?.let { obj(it, "bounds") }
        // Descriptor keys are four characters, so "Top " keeps its trailing space; each missing
        // key falls back to 0 or to the intrinsic size.
        val l = b?.num("Left") ?: 0.0;  val t = b?.num("Top ") ?: 0.0
        val r = b?.num("Rght") ?: so.width; val bt = b?.num("Btom") ?: so.height
        // Example: Left 10 and Rght 110 give width 100; if Rght ≤ Left or Btom ≤ Top, the whole
        // object at the origin is used instead.
        if (r - l > 0 && bt - t > 0) return Bounds(l, t, r - l, bt - t)
        return Bounds(0.0, 0.0, so.width, so.height)
    }

    /** 变形网格全部控点的外包框；无网格或外包框退化时退回 [bounds]。 */
    fun frame(so: SmartObjectInfo): Bounds {
        // Mesh points are interleaved x,y, so the scan below steps by 2.
        val m = meshOf(so) ?: return bounds(so)
        // Extreme sentinels let the first point set all four limits.
        var x0 = Double.MAX_VALUE; var y0 = Double.MAX_VALUE
        var x1 = -Double.MAX_VALUE; var y1 = -Double.MAX_VALUE
        var i = 0
        while (i < m.pts.size) {
            x0 = minOf(x0, m.pts[i]); x1 = maxOf(x1, m.pts[i])
            y0 = minOf(y0, m.pts[i + 1]); y1 = maxOf(y1, m.pts[i + 1]); i += 2
        }
        // A mesh collapsed to a line or a point (span ≤ 1e-9) falls back to bounds.
        return if (x1 - x0 > 1e-9 && y1 - y0 > 1e-9)
            Bounds(x0, y0, x1 - x0, y1 - y0) else bounds(so)
    }

    /** 变形坐标映射 (sx,sy)→(dx,dy)（像素）；非变形层、不可识别风格返回 null。 */
    fun of(so: SmartObjectInfo): ((Double, Double) -> DoubleArray)? {
        // meshOf can still return null after this check, for example for warpNone or an unknown
        // style.
        if (!SmartObjects.hasWarp(so)) return null
        return meshOf(so)?.let(::eval)
    }

    /** 控点网格：pts 为 ((xs.size−1)·3+1)×((ys.size−1)·3+1) 个控点、按行主序 x,y 交错存放；
     *  xs/ys 是像素锚点边缘（长度 = 块数+1）。 */
    class Mesh(val pts: DoubleArray, val xs: DoubleArray, val ys: DoubleArray)

    /**
     * Returns null when there is no warp, no string style, warpNone, an unknown preset, fewer than
     * seven cylinder values, or custom points that fit no grid.
     */
    fun meshOf(so: SmartObjectInfo): Mesh? {
        val w = so.warp ?: return null
        /**
         * Missing or non-numeric entries read as 0.0, so a missing warpValue means zero bend.
         */
        fun num(k: String) = (w[k] as? Number)?.toDouble() ?: 0.0
        val style = w["warpStyle"] as? String ?: return null
        val b = bounds(so)
        /**
         * Custom points are already in pixels and skip the normalized scaling below, so this check
         * must come before that scaling.
         */
        if (style == "warpCustom") return customMesh(so, b)
        if (style == "warpNone") return null
        // 归一化控点（x,y ∈ [0,1]² 附近）+ 归一化锚点边缘 ex/ey
        val (ctrl, ex, ey) = if (style == "warpCylinder") {
            // Used only when warpValues is absent; cylinder indexes vals[0..6], so shorter lists
            // are rejected.
            val v = list(w["warpValues"]) ?: doubleArrayOf(0.0, 100.0, 100.0, 0.0, 0.15, 0.2, 1.0)
            if (v.size < 7) return null
            cylinder(v)
        } else {
            if (style !in presets) return null
            // Percentages are divided by 100. Any warpRotate other than "Vrtc", including a
            // missing one, counts as horizontal. width/height is positive because bounds
            // guarantees both sizes.
            val shaped = preset(style, num("warpValue") / 100.0,
                w["warpRotate"] != "Vrtc", num("warpPerspective") / 100.0,
                num("warpPerspectiveOther") / 100.0, b.width / b.height)
            // A preset is one 4×4 patch, so each axis has only the edges 0 and 1.
            Triple(shaped, doubleArrayOf(0.0, 1.0), doubleArrayOf(0.0, 1.0))
        }
        // 像素 = bounds + 归一化坐标·尺寸
        val pts = DoubleArray(ctrl.size) { i ->
            if (i % 2 == 0) b.left + ctrl[i] * b.width else b.top + ctrl[i] * b.height
        }
        /**
         * Anchor edges scale the same way; for example, edge 0.5 with left 10 and width 200
         * becomes pixel 110.
         */
        val xs = DoubleArray(ex.size) { b.left + ex[it] * b.width }
        val ys = DoubleArray(ey.size) { b.top + ey[it] * b.height }
        return Mesh(pts, xs, ys)
    }

    /** 控点网格求值：边缘线性查找定 (i,t) → Bernstein 张量积（按 y 行 cols=(nx−1)·3+1 步进） */
    fun eval(m: Mesh): (Double, Double) -> DoubleArray {
        // 定位 v 所在锚点段 i 与段内参数 t（超出首尾时沿首尾段外推）
        fun seg(e: DoubleArray, v: Double): Pair<Int, Double> {
            // Linear scan capped at the last segment (e.size−2): values past the last edge get t>1
            // and values before the first get t<0, so both extrapolate. Example: edges [0,50,100]
            // and v=75 give i=1, t=0.5.
            var i = 0; while (i < e.size - 2 && v > e[i + 1]) i++
            val l = e[i + 1] - e[i]
            // A zero-length segment yields t=0 rather than dividing by zero.
            return i to (if (l > 0) (v - e[i]) / l else 0.0)
        }
        // 三次 Bernstein 基
        fun bern(t: Double): DoubleArray {
            // The four weights always sum to 1, so a uniform grid maps a point onto itself.
            val u = 1 - t; return doubleArrayOf(u * u * u, 3 * u * u * t, 3 * u * t * t, t * t * t)
        }
        val xs = m.xs; val ys = m.ys; val pts = m.pts
        // Control points per row; for example, 2 x segments give 7.
        val cols = (xs.size - 1) * 3 + 1
        return { x, y ->
            val (i, u) = seg(xs, x); val (j, v) = seg(ys, y)
            val bu = bern(u); val bv = bern(v)
            var sx = 0.0; var sy = 0.0
            for (b in 0..3) for (a in 0..3) {
                // Patch row j·3+b and column i·3+a, doubled for x,y interleaving; with cols 7,
                // i=1, j=0 and a=b=0 this gives k=6.
                val k = ((j * 3 + b) * cols + i * 3 + a) * 2; val w = bu[a] * bv[b]
                sx += pts[k] * w; sy += pts[k + 1] * w
            }
            doubleArrayOf(sx, sy)
        }
    }

    /** 数值列表：UnitList、数字列表，或取描述符中第一个 UnitList。 */
    private fun list(v: Any?): DoubleArray? = when (v) {
        is UnitList -> v.values
        is List<*> -> v.mapNotNull { (it as? Number)?.toDouble() }.toDoubleArray()
        is Map<*, *> -> (v.values.firstOrNull { it is UnitList } as? UnitList)?.values
        else -> null
    }

    /** 自定义变形：存储的控点 + 按 quiltSlice 推出的锚点边缘（逐个候选与控点数对齐），
     *  否则按正方网格均分。 */
    private fun customMesh(so: SmartObjectInfo, b: Bounds): Mesh? {
        // n counts points, not doubles.
        val pts = SmartObjects.customWarpPoints(so) ?: return null
        val n = pts.size / 2
        val env = so.warp?.let { obj(it, "customEnvelopeWarp") }
        val qx = list(env?.get("quiltSliceX"))
        val qy = list(env?.get("quiltSliceY"))
        // 候选边缘：仅两端；两端 + 区间内切片；两端 + 全部切片；切片原样
        fun edges(q: DoubleArray?, lo: Double, len: Double): List<DoubleArray> {
            val out = ArrayList<DoubleArray>()
            out.add(doubleArrayOf(lo, lo + len))
            if (q != null && q.isNotEmpty()) {
                // The 1e-6 margin drops slices lying on the boundary, so the two ends are not
                // listed twice.
                val inner = q.filter { it > lo + 1e-6 && it < lo + len - 1e-6 }
                out.add((listOf(lo) + inner + listOf(lo + len)).toDoubleArray())
                out.add((listOf(lo) + q.toList() + listOf(lo + len)).toDoubleArray())
                out.add(q)
            }
            return out
        }
        // Example: 16 points match two edges on each axis (4×4); 28 points need 2 x segments (7
        // columns) and 1 y segment (4 rows).
        for (ex in edges(qx, b.left, b.width)) for (ey in edges(qy, b.top, b.height)) {
            val cols = (ex.size - 1) * 3 + 1
            val rows = (ey.size - 1) * 3 + 1
            if (ex.size >= 2 && ey.size >= 2 && cols * rows == n) return Mesh(pts, ex, ey)
        }
        // Fallback square grid: side−1 must be a multiple of 3; for example, 49 points give side
        // 7, k=2 and three evenly spaced edges per axis.
        val side = sqrt(n.toDouble()).toInt()
        if (side * side == n && (side - 1) % 3 == 0) {
            val k = (side - 1) / 3
            val xs = DoubleArray(k + 1) { b.left + b.width * it / k }
            val ys = DoubleArray(k + 1) { b.top + b.height * it / k }
            return Mesh(pts, xs, ys)
        }
        return null
    }

    /**
     * Builds 16 normalized control points (4 rows × 4 columns, x,y interleaved) starting from the
     * unit grid q/3, p/3.
     */
    fun preset(style: String, bend: Double, horizontal: Boolean,
        ph: Double, pv: Double, aspect: Double): DoubleArray {
        val v = DoubleArray(32)
        for (p in 0..3) for (q in 0..3) { v[(p * 4 + q) * 2] = q / 3.0; v[(p * 4 + q) * 2 + 1] = p / 3.0 }
        // For vertical bends the aspect is inverted, because the shaped grid is transposed next.
        shape(v, style, bend, if (horizontal) aspect else 1 / aspect)
        if (!horizontal) { // 竖向 bend：转置（ctrl[u][s] = flat[s][u]）
            val f = v.copyOf()
            for (u in 0..3) for (s in 0..3) {
                // Swaps both the row/column indices and the x/y coordinates, so shape always works
                // as if the bend were horizontal.
                v[(u * 4 + s) * 2] = f[(s * 4 + u) * 2 + 1]
                v[(u * 4 + s) * 2 + 1] = f[(s * 4 + u) * 2]
            }
        }
        // With zero bend perspectiveOnly receives (ph, pv); otherwise points are centred on 0 and
        // perspective receives (pv, ph), where pv becomes the blend factor.
        if (bend == 0.0) perspectiveOnly(v, ph, pv)
        else { for (k in v.indices) v[k] -= 0.5; perspective(v, pv, ph); for (k in v.indices) v[k] += 0.5 }
        return v
    }

    /**
     * t=0 and e=0 leave the grid unchanged: b=0.5 makes m=0.5, so h=y, and r=0.5 makes the x
     * factor 1. With t=1, y at x=0 collapses to 0.5.
     */
    private fun perspectiveOnly(v: DoubleArray, t: Double, e: Double) {
        var n = 0
        while (n < v.size) {
            val x = v[n]; val y = v[n + 1]
            val b = (1 - t) / 2
            val m = b + (1 - 2 * b) * x
            val h = ((y - 0.5) * m * 2) + 0.5
            val r = (1 - e) / 2
            v[n] = (((x - 0.5) * ((r + (1 - 2 * r) * h) * 2)) + 0.5)
            v[n + 1] = h
            n += 2
        }
    }

    /**
     * x is first scaled by p, so g=p/2 is the half-width and k=0.5 the half-height. Example:
     * |e|=0.5 gives j=tan(π/4)=1, x=√2 and a=π/4.
     */
    private fun shape(v: DoubleArray, style: String, e: Double, p: Double) {
        for (q in v.indices step 2) v[q] *= p
        val g = p / 2; val k = 0.5; val b = abs(e)
        val j = tan((1 - b) * PI / 2)
        val x = sqrt(j * j + 1); val a = atan2(1.0, j)
        val u = g * x; val s = g * x + 1
        val bc = cos(a); val ac = sin(a)
        // Handle coefficients for the side columns, derived from the angle a.
        val a0 = (4 - bc) / 3; val d0 = (1 - bc) * (3 - bc) / (3 * ac); val c0 = -j * g + a0 * u
        // Zero bend only undoes the x scaling, leaving the uniform grid.
        if (e == 0.0) { for (q in v.indices step 2) v[q] /= p; return }
        if (style == "warpShellLower" || style == "warpShellUpper") {
            // shell overwrites only some points; the rest stay on the scaled uniform grid until
            // the x scaling is undone.
            shell(v, e, p, style == "warpShellUpper"); for (q in v.indices step 2) v[q] /= p; return
        }
        for (row in 0..3) for (col in 0..3) {
            val q = (row * 4 + col) * 2
            // 每个控点沿竖直线段 (x1,y1)→(x2,y2) 按原 y 插值
            val sx = v[q] - g; val sy = v[q + 1] - k; var x1 = sx; var y1 = -k; var x2 = sx; var y2 = k
            // The angle grows with horizontal offset, reaching ±a at the outer columns (sx=±g).
            val a1 = sx / g * a
            val sideCol = col == 1 || col == 2; val sideRow = row == 1 || row == 2
            when (style) {
                "warpFish", "warpFlag", "warpWave" -> {
                    // Flag reads the columns mirrored.
                    val c = if (style == "warpFlag") 3 - col else col
                    if (c == 1) { y1 -= e * 4 * k; y2 += e * 4 * k }
                    if (c == 2) { y1 += e * 4 * k; y2 -= e * 4 * k }
                    // For Flag and Wave the segment keeps height 2k and is only shifted, so
                    // columns move without stretching; Fish keeps both ends moving apart.
                    if (style != "warpFish") { y1 = y2 - 2 * k }
                }
                "warpRise" -> { if (col < 2) y1 = -k + e * k * 4; y2 = y1 + 2 * k }
                "warpArcLower" -> if (sideCol) {
                    x2 = if (col == 1) -d0 * u else d0 * u
                    y2 = if (e < 0) k - c0 else k + c0
                }
                "warpArc" -> {
                    // Outer columns put their ends at angle ±a on radius s (top) and u (bottom);
                    // side columns take handle positions from d0 and a0.
                    y1 = j * g - cos(a) * s + k
                    x2 = sin(a1) * u
                    var by = j * g - cos(a) * u + k
                    if (sideCol) {
                        x1 = if (col == 1) -d0 * s else d0 * s
                        x2 = if (col == 1) -d0 * u else d0 * u
                        y1 = j * g + k - a0 * s
                        by = j * g + k - a0 * u
                    } else x1 = sin(a1) * s
                    // Negative bend swaps the x ends and negates the y ends, so the arc bends the
                    // other way.
                    if (e < 0) { val t = x1; x1 = x2; x2 = t; val ty = y1; y1 = -by; y2 = -ty }
                    else y2 = by
                }
                "warpArch", "warpBulge", "warpArcUpper" -> {
                    // Side columns shift their top end by c0; Arch then keeps the height, and
                    // Bulge mirrors the bottom end.
                    if (sideCol) { x1 = if (col == 1) -d0 * u else d0 * u
                        y1 = if (e < 0) -k + c0 else -k - c0 }
                    if (style == "warpArch") { x2 = x1; y2 = y1 + 2 * k }
                    if (style == "warpBulge") { x2 = x1; y2 = -y1 }
                }
            }
            // f runs from 0 at the top to 1 at the bottom of the unit square.
            val f = sy + k; var dx = x1 + (x2 - x1) * f; var dy = y1 + (y2 - y1) * f
            when (style) { // 内部控点的附加变换
                "warpTwist" -> if (sideRow && sideCol) { val tt = e * PI / 2; val ee = 1 + abs(e) * 2
                    val nx = cos(tt) * dx - sin(tt) * dy
                    val ny = sin(tt) * dx + cos(tt) * dy; dx = nx * ee; dy = ny * ee }
                "warpInflate" -> { val w = 2.0 / 3
                    // Inner points scale by 1+0.5e; edge-middle points move along one axis by
                    // (2/3)·e.
                    if (sideRow && sideCol) { dx += 0.5 * dx * e; dy += 0.5 * dy * e }
                    else if (sideRow) dx += w * dx * e
                    else if (sideCol) dy += w * dy * e }
                "warpWave" -> if (row == 0) dy = -k else if (row == 3) dy = k
                    else dy = ((row / 3.0) - 0.5) * (2 * k) * (1.0 / 3) + (2.0 / 3) * dy
                "warpSqueeze" -> { val w = 2.0 / 3
                    // For inner points, positive e narrows x and negative e stretches y.
                    if (sideRow && sideCol) { if (e > 0) dx -= w * dx * e else dy += w * dy * e }
                    else if (sideRow) dx -= w * dx * e
                    else if (sideCol) dy += w * dy * e }
                "warpFisheye" -> if (sideRow && sideCol) { dx += 4 * dx * e; dy += 4 * dy * e }
            }
            v[q] = dx + g; v[q + 1] = dy + k
        }
        // Undo the aspect scaling applied at the start.
        for (q in v.indices step 2) v[q] /= p
    }

    private fun shell(v: DoubleArray, e: Double, w: Double, upper: Boolean) {
        // r is the arc angle |e|·π/2, and j is the radius of an arc spanning the half-width g. k
        // is the usual factor for a cubic Bezier handle on a circular arc.
        val g = w / 2; val r = (abs(e) * PI) / 2
        val j = g / sin(r)
        val k = (4.0 / 3) * tan(r / 2)
        val s = sin(r); val c = cos(r)
        fun put(row: Int, col: Int, x: Double, y: Double) {
            // For the upper style, rows and y are flipped, so rows 3 and 2 become rows 0 and 1.
            val rr = if (upper) 3 - row else row
            val q = (rr * 4 + col) * 2; v[q] = x; v[q + 1] = if (upper) 1 - y else y
        }
        // Positive bend writes row 3's corners and inner points plus row 2's edges; negative bend
        // writes only row 3's inner points and row 2's edges.
        if (e > 0) {
            val h = -g / tan(r); val a = 1 + j
            val bx = a * s; val by = h + a * c
            put(3, 0, g - bx, by); put(3, 3, g + bx, by)
            val hx = (s - k * c) * a; val hy = h + (c + k * s) * a
            put(3, 1, g - hx, hy); put(3, 2, g + hx, hy)
            put(2, 0, g - bx + (1.0 / 3) * s, by - (1.0 / 3) * c)
            put(2, 3, g + bx - (1.0 / 3) * s, by - (1.0 / 3) * c)
        } else {
            val h = g / tan(r) + 1
            val hx = (s - k * c) * j; val hy = h - (c + k * s) * j
            put(3, 1, g - hx, hy); put(3, 2, g + hx, hy)
            put(2, 0, -(1.0 / 3) * s, 1 - (1.0 / 3) * c)
            put(2, 3, w + (1.0 / 3) * s, 1 - (1.0 / 3) * c)
        }
    }

    /** 透视：逐列绕列均值缩放、按首尾行切线重建侧列与内部控点，最后按 t 与原控点混合。 */
    private fun perspective(v: DoubleArray, t: Double, e: Double) {
        // Column scale factors go linearly from 1−e to 1+e; e=0.3 gives 0.7, 0.9, 1.1 and 1.3.
        val m = DoubleArray(4) { 1 - e + (it / 3.0 * 2 * e) }
        var a = DoubleArray(4); var d = DoubleArray(4)
        // a and d hold each column's mean x and y.
        for (row in 0..3) for (col in 0..3) { val q = (row * 4 + col) * 2
            a[col] += v[q] / 4; d[col] += v[q + 1] / 4 }
        for (row in 0..3) for (col in 0..3) { val q = (row * 4 + col) * 2
            v[q] = a[col] + (v[q] - a[col]) * m[col]; v[q + 1] = d[col] + (v[q + 1] - d[col]) * m[col] }
        // c keeps the column-scaled points for the final blend.
        val c = v.copyOf()
        // Inner columns become offsets from their neighbouring edge column: column 1 from 0,
        // column 2 from 3.
        for (row in 0..3) for (col in 1..2) { val q = (row * 4 + col) * 2
            val qj = q + (if (col == 1) -2 else 2)
            v[q] -= v[qj]; v[q + 1] -= v[qj + 1] }
        // Indices 0/6 are row 0's outer columns and 24/30 are row 3's, giving the top and bottom
        // edge vectors.
        val yx = v[6] - v[0]; val yy = v[7] - v[1]
        val bx = v[30] - v[24]; val by = v[31] - v[25]
        for (row in 0..3) { val base = row * 2 * 4
            // Inner rows mix the bottom and top vectors with weights 0.33 or 0.66.
            val s = if (row == 1) 0.33 else 0.66
            val sx = if (row == 0) yx else if (row == 3) -bx else -bx * s + (1 - s) * yx
            val sy = if (row == 0) yy else if (row == 3) -by else -by * s + (1 - s) * yy
            v[base] += sx / 2; v[base + 1] += sy / 2
            v[base + 6] -= sx / 2; v[base + 7] -= sy / 2 }
        for (row in 0..3) for (col in 1..2) { val q = (row * 4 + col) * 2
            val qj = q + (if (col == 1) -2 else 2)
            // Row 0 puts the inner points on their edge column (weight 0); row 3 doubles the
            // offset.
            val wi = row * 2.0 / 3
            v[q] = v[qj] + v[q] * wi; v[q + 1] = v[qj + 1] + v[q + 1] * wi }
        for (row in 1..2) for (col in 1..2) { val q = (row * 4 + col) * 2
            // Row 1 reads rows 0 (−8) and 3 (+16); row 2 reads rows 0 (−16) and 3 (+8), then
            // interpolates at row/3.
            val qj = q + (if (row == 1) -8 else -16); val qj2 = q + (if (row == 1) 16 else 8)
            val wi = row / 3.0; val w1 = 1 - wi
            v[q] = w1 * v[qj] + v[qj2] * wi; v[q + 1] = w1 * v[qj + 1] + v[qj2 + 1] * wi }
        // t=0 returns only the column scaling and t=1 the full rebuild.
        for (k in v.indices) v[k] = c[k] + (v[k] - c[k]) * t
    }

    /** 圆柱变形：4 行 × 13 列控点（x 方向 4 段），左半 7 列由参数算出，右半镜像。 */
    private fun cylinder(vals: DoubleArray): Triple<DoubleArray, DoubleArray, DoubleArray> {
        val (i, a, r, n) = listOf(vals[0], vals[1], vals[2], vals[3])
        val c = vals[4]; val u = vals[5]; val e = vals[6]
        // 52 points: 4 rows × 13 columns, which are 4 segments·3+1.
        val ctrl = DoubleArray(104)
        for (row in 0..3) for (col in 0..12) { val q = (row * 13 + col) * 2
            ctrl[q] = col / 12.0; ctrl[q + 1] = row / 3.0 }
        val sw = r - i; val sh = a - n
        // Both offsets scale by sw/sh, taken from the first four values.
        val top0 = c * 0.5 * (sw / sh); val bot0 = u * 0.5 * (sw / sh)
        val t = sin(PI * e / 2)
        val ee = e.pow(0.2857142857142857)
        val xx = ((1 - e) * t + e * ee).pow(1.045)
        // f0 sets column 5's x and f1 the second anchor edge; both come from e through fixed
        // curves.
        val f0 = 0.0573 * xx + 0.1725
        val pp = (1 - (0.96 * t + 0.04 * ee)).pow(1.27)
        val f1 = 0.15993206201550386 * pp + 0.007751937984496124
        // Left half: columns 0–4 at x=0, column 5 at f0, column 6 at the centre 0.5.
        val xsrc = doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, f0, 0.5)
        val top = doubleArrayOf(0.0, 0.0, 0.0, 0.0, top0 * 0.42, top0, top0)
        val bot = doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.42 * bot0, bot0, bot0)
        for (row in 0..3) for (col in 0..6) { val q = (row * 13 + col) * 2
            val y = row / 3.0
            // y blends from the top offset at row 0 to 1 plus the bottom offset at row 3; columns
            // 0–3 have no offset.
            ctrl[q] = xsrc[col]; ctrl[q + 1] = top[col] * (1 - y) + (1 + bot[col]) * y }
        // Columns 0–5 mirror onto 12–7 and column 6 stays at the centre; column 5 at f0 gives
        // column 7 at 1−f0.
        for (row in 0..3) for (j in 0..5) { val q = (row * 13 + j) * 2; val qM = (row * 13 + 12 - j) * 2
            ctrl[qM] = 1 - ctrl[q]; ctrl[qM + 1] = ctrl[q + 1] }
        // Five x edges form four segments, matching the 13 columns.
        return Triple(ctrl, doubleArrayOf(0.0, f1, 0.5, 1 - f1, 1.0), doubleArrayOf(0.0, 1.0))
    }

    /**
     * Pixel rectangle given by left, top, width and height.
     */
    class Bounds(val left: Double, val top: Double, val width: Double, val height: Double)
}
