/*
 * Records per-layer visibility overrides and cumulative pixel offsets, then builds an edited copy
 * of a layer tree while leaving the shared PsdFile untouched. apply walks groups from the top down
 * and adds each group's offset to everything beneath it. It hands every leaf to edit, which shifts
 * the leaf through shifted and then applies its visibility override. shifted keeps one translated
 * copy per source layer, keyed by the packed offset. The companion's transform does the geometry:
 * a whole-pixel translation moves the bounds and reuses the pixels, and any other matrix is
 * resampled bilinearly into new channels.
 */
package com.talrito.psd

import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 画布编辑状态：图层的显隐与整体偏移。
 * - 显隐与整体位移都登记在表里，不改原图像数据，可逆。
 * - 改合成时改写副本图层头（left/top/right/bottom），原图层保持不变。
 */
class LayerEdits(private val psd: PsdFile, private val dec: Renderer = Renderer(psd)) {
    /** layerIndex → 是否显示（仅登记与图层默认显隐不同的）。 */
    val visible = HashMap<Int, Boolean>()

    /** layerIndex → (dx,dy) 累计位移（仅登记非 0）。 */
    val offsets = HashMap<Int, IntArray>()

    /** 源图层 → (位移键，平移后的图层)。 */
    private val cache = IdentityHashMap<Layer, Pair<Long, Layer>>()

    /**
     * True when no override or offset is recorded, in which case apply returns the given root
     * itself instead of a copy.
     */
    val isEmpty get() = visible.isEmpty() && offsets.isEmpty()

    // ---------- 快照 ----------
    fun snapshot(): Pair<Map<Int, Boolean>, Map<Int, IntArray>> = HashMap(visible) to offsets.mapValues { it.value.clone() }

    /**
     * Replaces both tables from a snapshot and clones each offset array, so later moves do not
     * write into the snapshot's arrays.
     */
    fun restore(s: Pair<Map<Int, Boolean>, Map<Int, IntArray>>) {
        visible.clear(); visible.putAll(s.first)
        offsets.clear(); s.second.forEach { (k, v) -> offsets[k] = v.clone() }
    }

    fun clear() { visible.clear(); offsets.clear() }

    // ---------- 移动 ----------
    /** 把图层 [index] 再移一段（与已有位移累加）。 */
    fun move(index: Int, dx: Int, dy: Int) {
        val o = offsets.getOrPut(index) { IntArray(2) }
        o[0] += dx; o[1] += dy
        // Offsets accumulate, so move(5, 2, 0) followed by move(5, -2, 0) brings the entry back to
        // (0,0), and the entry is then dropped so that only non-zero offsets stay stored.
        if (o[0] == 0 && o[1] == 0) offsets.remove(index)
    }

    // ---------- 显隐 ----------
    fun setVisible(l: Layer, v: Boolean) {
        // Stores only values that differ from the layer's own hidden flag, so setting a layer back
        // to its default removes its entry.
        if (v == !l.hidden) visible.remove(l.index) else visible[l.index] = v
    }
    fun isVisible(l: Layer): Boolean = visible[l.index] ?: !l.hidden

    // ---------- 应用到图层树（返回副本树）----------
    fun apply(root: GroupNode): GroupNode = if (isEmpty) root else walk(root, 0, 0)

    /** 每个几何有变化的**叶子**层 → (总dx,总dy)，组的位移由其后代叶子继承；总位移为 0 的不收。 */
    fun leafOffsets(root: GroupNode = psd.root): Map<Int, IntArray> = HashMap<Int, IntArray>().also {
        // Offsets accumulate down the tree: a group's own offset is added to what it inherits
        // before its children are visited.
        fun go(g: GroupNode, dx: Int, dy: Int) {
            val o = g.layer?.let { offsets[it.index] }
            val ndx = dx + (o?.get(0) ?: 0); val ndy = dy + (o?.get(1) ?: 0)
            for (c in g.children) when (c) {
                is GroupNode -> go(c, ndx, ndy)
                is LayerNode -> {
                    val lo = offsets[c.layer.index]
                    val tx = ndx + (lo?.get(0) ?: 0); val ty = ndy + (lo?.get(1) ?: 0)
                    // Leaves whose total is zero are skipped, for example a group offset of (3,0)
                    // with a leaf offset of (-3,0).
                    if (tx != 0 || ty != 0) it[c.layer.index] = intArrayOf(tx, ty)
                }
            }
        }
        go(root, 0, 0)
    }

    /**
     * Builds a new GroupNode at each level instead of reusing the caller's nodes. A group's layer
     * only gets visibility applied, while its offset is pushed down to the leaves as ndx/ndy.
     */
    private fun walk(g: GroupNode, dx: Int, dy: Int): GroupNode {
        val o = g.layer?.let { offsets[it.index] }
        val ndx = dx + (o?.get(0) ?: 0); val ndy = dy + (o?.get(1) ?: 0)
        return GroupNode(g.layer?.let { vis(it) }, g.children.map { c ->
            when (c) {
                is GroupNode -> walk(c, ndx, ndy)
                is LayerNode -> LayerNode(edit(c.layer, ndx, ndy))
            }
        }.toMutableList())
    }

    /** 包裹级显隐：复制一个层头改写隐藏标志，避免改坏共享的 PsdFile。 */
    private fun vis(l: Layer): Layer {
        // With no entry, the layer keeps its own flag and is returned unchanged.
        val v = visible[l.index] ?: return l
        if (v == !l.hidden) return l
        // Flag bit 2 holds the hidden state and is changed on a copy of the header: it is cleared
        // to show the layer and set to hide it.
        return l.copy().also { it.flags = if (v) (it.flags and 2.inv()) else (it.flags or 2) }
    }

    /** 图层个体：叠加自身偏移与所在组累计的 [gdx]/[gdy] 后平移，再应用显隐。 */
    private fun edit(l: Layer, gdx: Int, gdy: Int): Layer {
        val o = offsets[l.index]
        val tdx = (o?.get(0) ?: 0) + gdx; val tdy = (o?.get(1) ?: 0) + gdy
        // The total is the layer's own offset plus the inherited group total. Layers with a zero
        // total skip shifting and only pass through vis.
        val moved = if (tdx != 0 || tdy != 0) shifted(l, tdx, tdy) else l
        return vis(moved)
    }

    /** 把整层内容平移 ([dx],[dy]) 像素，结果按源图层缓存。 */
    @Synchronized
    fun shifted(l: Layer, dx: Int, dy: Int): Layer {
        // Packs dx into the high 32 bits and dy into the low 32 bits. dy is masked so that a
        // negative value does not sign-extend over dx, so (-1, 2) packs to 0xFFFFFFFF00000002.
        val packed = (dx.toLong() shl 32) or (dy.toLong() and 0xffffffffL)
        // The cache holds one entry per source layer, so asking for a different offset recomputes
        // that entry and replaces it.
        cache[l]?.let { if (it.first == packed) return it.second }
        val c = l.copy()
        // The matrix has an identity linear part with an integer translation, so transform moves
        // the bounds and reuses the pixels unless the vector-mask condition sends the layer to
        // resampling.
        transform(dec, c, l, doubleArrayOf(1.0, 0.0, 0.0, 1.0, dx.toDouble(), dy.toDouble()))
        cache[l] = packed to c
        return c
    }

    companion object {
        /**
         * 把图层 [l] 按仿射矩阵 [d]（a, b, c, d, tx, ty）变换，结果写入副本 [c]。
         *
         * - 纯整数平移（且无需重采样的矢量蒙版）→ 直接平移坐标与层蒙版，沿用原像素。
         * - 其余 → 逐像素双线性重采样（按 alpha 加权），结果作为 [c] 的像素覆盖，蒙版已烘进 alpha。
         */
        fun transform(decoder: Renderer, c: Layer, l: Layer, d: DoubleArray) {
            // Only layers with pixel area are decoded and resampled; empty layers fall through to
            // the mask-only branch below.
            if (l.width > 0 && l.height > 0) {
                val srcPx = decoder.pixels(l)
                val isTranslateOnly = abs(d[0] - 1.0) < 1e-9 && abs(d[1]) < 1e-9
                        && abs(d[2]) < 1e-9 && abs(d[3] - 1.0) < 1e-9

                // The fast path runs only when no enabled vector mask applies to a layer without
                // fill; otherwise the mask has to be baked in by resampling.
                if (isTranslateOnly && l.vectorMask?.takeIf { it.enabled && l.fill == null } == null) {
                    val tx = d[4]; val ty = d[5]
                    // The translation must lie within 1e-6 of whole pixels, so 3.0000001 counts as
                    // 3 while 2.5 goes to resampling.
                    if (abs(tx - tx.roundToInt()) < 1e-6 && abs(ty - ty.roundToInt()) < 1e-6) {
                        val idx = tx.roundToInt(); val idy = ty.roundToInt()
                        c.left += idx; c.right += idx; c.top += idy; c.bottom += idy
                        // The layer-mask rectangle moves by the same amount, and the decoded
                        // channels and mask bytes are reused as they are.
                        c.mask = l.mask?.let { MaskInfo(it.top + idy, it.left + idx, it.bottom + idy, it.right + idx, it.defaultColor, it.flags) }
                        c.pixelOverride = LayerPixels(c, srcPx.r, srcPx.g, srcPx.b, srcPx.a, srcPx.mask)
                        return
                    }
                }

                // Reads one channel byte as a value from 0 to 255. Outside the layer it returns 0,
                // and a null channel reads as def.
                fun sample(arr: ByteArray?, w: Int, h: Int, x: Int, y: Int, def: Int): Float =
                    if (x < 0 || y < 0 || x >= w || y >= h) 0f
                    else ((arr?.get(y * w + x) ?: def.toByte()).toInt() and 0xff).toFloat()
                // Alpha is the channel alpha times the combined mask at document coordinates, so
                // masked-out pixels carry no weight.
                fun alphaAt(px: LayerPixels, w: Int, h: Int, hasMask: Boolean, rl: Layer, x: Int, y: Int): Float =
                    if (x < 0 || y < 0 || x >= w || y >= h) 0f
                    else sample(px.a, w, h, x, y, 255) *
                        if (hasMask) px.maskAt(x + rl.left, y + rl.top) else 1f

                val sx = doubleArrayOf(l.left.toDouble(), l.right.toDouble())
                val sy = doubleArrayOf(l.top.toDouble(), l.bottom.toDouble())
                var minX = Double.MAX_VALUE; var maxX = -Double.MAX_VALUE
                var minY = Double.MAX_VALUE; var maxY = -Double.MAX_VALUE
                // Maps the four corners of the source rectangle; with a scale of 2, a layer
                // spanning x 10..20 covers 20..40.
                for (x in sx) for (y in sy) {
                    val nx = d[0] * x + d[2] * y + d[4]
                    val ny = d[1] * x + d[3] * y + d[5]
                    minX = min(minX, nx); maxX = max(maxX, nx)
                    minY = min(minY, ny); maxY = max(maxY, ny)
                }
                val nl = floor(minX).toInt(); val nt = floor(minY).toInt()
                // Floor and ceil widen the box to whole pixels so that partially covered pixels
                // are kept.
                val nw = ceil(maxX).toInt() - nl; val nh = ceil(maxY).toInt() - nt
                // When the inverse is null, the method returns and c is left as it was copied.
                val inv = Timeline.inv(d) ?: return
                val R = ByteArray(nw * nh); val G = ByteArray(nw * nh)
                val B = ByteArray(nw * nh); val A = ByteArray(nw * nh)
                val lw = l.width; val lh = l.height; val hasM = l.hasMask
                for (y in 0 until nh) for (x in 0 until nw) {
                    val fx = nl + x + .5; val fy = nt + y + .5
                    // Maps the centre of the destination pixel back into the source and subtracts
                    // 0.5, so whole results land on source pixel centres.
                    val lxf = inv[0] * fx + inv[2] * fy + inv[4] - l.left - .5
                    val lyf = inv[1] * fx + inv[3] * fy + inv[5] - l.top - .5
                    val ix0 = floor(lxf).toInt(); val iy0 = floor(lyf).toInt()
                    val tx = (lxf - ix0).toFloat(); val ty = (lyf - iy0).toFloat()
                    var aa = 0f; var rr = 0f; var gg = 0f; var bb = 0f
                    for (k in 0..3) {
                        val cx = ix0 + (k and 1); val cy = iy0 + (k shr 1)
                        // These are the bilinear weights: with tx=0.25 and ty=0, the two samples
                        // on row iy0 get 0.75 and 0.25, and row iy0+1 has weight 0 and is skipped.
                        val w = (if (k and 1 == 0) 1 - tx else tx) * (if (k shr 1 == 0) 1 - ty else ty)
                        if (w <= 0f) continue
                        val a = alphaAt(srcPx, lw, lh, hasM, l, cx, cy) * w
                        if (a <= 0f) continue
                        aa += a
                        // Colours are summed weighted by alpha, so transparent neighbours do not
                        // darken edges.
                        rr += sample(srcPx.r, lw, lh, cx, cy, 0) * a
                        gg += sample(srcPx.g, lw, lh, cx, cy, 0) * a
                        bb += sample(srcPx.b, lw, lh, cx, cy, 0) * a
                    }
                    // Dividing by aa turns the weighted sums back into straight colour; pixels
                    // with no alpha stay zero.
                    if (aa > 0f) { val i = y * nw + x
                        A[i] = aa.roundToInt().coerceIn(0, 255).toByte()
                        R[i] = (rr / aa).roundToInt().coerceIn(0, 255).toByte()
                        G[i] = (gg / aa).roundToInt().coerceIn(0, 255).toByte()
                        B[i] = (bb / aa).roundToInt().coerceIn(0, 255).toByte()
                    }
                }
                // The copy takes the new bounding box and carries the resampled channels as its
                // pixels.
                c.left = nl; c.top = nt; c.right = nl + nw; c.bottom = nt + nh
                c.mask = null
                // 蒙版已烘进重采样后的 alpha，副本不再带矢量蒙版。
                c.vectorMask = null
                c.pixelOverride = LayerPixels(c, R, G, B, A, null)
            } else if (abs(d[0] - 1.0) < 1e-9 && abs(d[3] - 1.0) < 1e-9) {
                // 无像素的层：只平移层蒙版矩形。
                c.mask = l.mask?.let {
                    // The rounded translation is applied to the mask rectangle only; the layer's
                    // own bounds stay as copied.
                    val mdx = d[4].roundToInt(); val mdy = d[5].roundToInt()
                    MaskInfo(it.top + mdy, it.left + mdx, it.bottom + mdy, it.right + mdx,
                        it.defaultColor, it.flags)
                }
            }
        }
    }
}
