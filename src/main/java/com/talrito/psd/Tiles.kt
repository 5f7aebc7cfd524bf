package com.talrito.psd

/**
 * Memory bounding for huge documents. Rather than holding the full canvas we
 * render in fixed-size tiles.
 *
 * Correctness across tiles: a blur's halo extends past the tile edge, so each
 * tile is rendered against an expanded region (tile padded by a margin derived
 * from the enabled effect reach in the layer tree), then cropped back to the tile.
 */
object Tiles {
    const val DEFAULT_TILE = 1024
    const val MAX_MARGIN = 1024

    /**
     * The first operand is widened to Long so the product cannot overflow Int; for example, 1000 x
     * 1000 gives 32,000,000 bytes.
     */
    fun fullBytes(w: Int, h: Int): Long = w.toLong() * h * 16 * 2

    fun needed(w: Int, h: Int, budget: Long): Boolean = fullBytes(w, h) > budget

    private fun fxReach(layer: Layer?): Int =
        if (layer != null && layer.hasEnabledEffects) Effects.reach(layer.effects!!) else 0

    /**
     * A group's own effect reach adds to the largest reach below it, so reaches sum along the
     * deepest path.
     */
    private fun nodeMargin(n: Node): Int = when (n) {
        is LayerNode -> fxReach(n.layer)
        is GroupNode -> fxReach(n.layer) + (n.children.maxOfOrNull { nodeMargin(it) } ?: 0)
    }

    /** Halo margin (px) = effect reach along the deepest-reaching path of the tree, + slack, clamped to [MAX_MARGIN]. */
    fun margin(root: GroupNode): Int = minOf(MAX_MARGIN, nodeMargin(root) + 2)

    /** Splits a [w] x [h] area into tiles of at most [tile] px; each entry is (x, y, width, height). */
    fun grid(w: Int, h: Int, tile: Int): List<IntArray> {
        val out = ArrayList<IntArray>()
        var y = 0
        while (y < h) {
            // Every row is tile px high except the last, which takes the remainder, e.g. h=2500,
            // tile=1024 gives 1024, 1024, 452.
            val th = minOf(tile, h - y)
            var x = 0
            while (x < w) { out.add(intArrayOf(x, y, minOf(tile, w - x), th)); x += tile }
            y += th
        }
        return out
    }

    /**
     * Stream the composite as tiles via [sink] (tile rect + its cropped canvas),
     * without ever holding the full canvas. Each tile is rendered against a
     * region expanded by [margin] so border effects match the full render.
     */
    fun render(psd: PsdFile, root: GroupNode = psd.root, time: Double? = Timeline.docTime(psd), tile: Int = DEFAULT_TILE, fxCache: FxCache? = null, margin: Int = margin(root), pixelCache: PixelCache = PixelCache(), area: IntArray? = null, sink: (tile: IntArray, canvas: Canvas) -> Boolean) {
        val docW = psd.width; val docH = psd.height
        val live = Renderer(psd, time, root).liveTree()
        val ax = area?.get(0) ?: 0; val ay = area?.get(1) ?: 0
        val aw = area?.get(2) ?: docW; val ah = area?.get(3) ?: docH
        // The grid is built in area-local coordinates and then shifted by the area origin.
        val tiles = grid(aw, ah, tile).map { intArrayOf(it[0] + ax, it[1] + ay, it[2], it[3]) }
        for (t in tiles) {
            val x0 = maxOf(0, t[0] - margin); val y0 = maxOf(0, t[1] - margin)
            // The expanded region is clamped to the document, so edge tiles get less margin on the
            // clamped sides.
            val x1 = minOf(docW, t[0] + t[2] + margin); val y1 = minOf(docH, t[1] + t[3] + margin)
            val region = intArrayOf(x0, y0, x1 - x0, y1 - y0)
            val big = Renderer(psd, time, cropTree(psd, live, region), fxCache = fxCache, region = region, pixelCache = pixelCache).render()
            // Crop is skipped only when clamping left the region identical to the tile.
            val c = if (x0 == t[0] && y0 == t[1] && (x1 - x0) == t[2] && (y1 - y0) == t[3]) big else crop(big, t)
            // When the sink returns false, the remaining tiles are not rendered.
            if (!sink(t, c)) return
        }
    }

    /** Convenience: render every tile and blit into a full-size canvas. Only for sizes that fit in memory. */
    fun renderAll(psd: PsdFile, root: GroupNode = psd.root, time: Double? = Timeline.docTime(psd), tile: Int = DEFAULT_TILE, fxCache: FxCache? = null): Canvas {
        val out = Canvas(psd.width, psd.height)
        render(psd, root, time, tile, fxCache) { t, c ->
            for (row in 0 until t[3]) System.arraycopy(c.px, row * t[2] * 4, out.px, ((t[1] + row) * psd.width + t[0]) * 4, t[2] * 4)
            true
        }
        return out
    }

    /**
     * Crop the live tree to the expanded region [rg], keeping only the source pixels
     * the region can sample (region + each layer's effect reach). Empty, adjustment
     * and small layers are kept as they are.
     */
    fun cropTree(psd: PsdFile, root: GroupNode, rg: IntArray): GroupNode {
        val regionArea = rg[2].toLong() * rg[3]
        fun cropLayer(l: Layer): Layer {
            if (l.width <= 0 || l.height <= 0 || l.isAdjustment) return l
            // A layer no larger than four times the region is kept uncropped.
            if (l.width.toLong() * l.height <= regionArea * 4) return l  // small layer: keep whole
            val rm = if (l.hasEnabledEffects) Effects.reach(l.effects!!) else 0
            val cx0 = maxOf(l.left, rg[0] - rm); val cy0 = maxOf(l.top, rg[1] - rm)
            // The crop rect is the layer bounds intersected with the region grown by this layer's
            // own reach.
            val cx1 = minOf(l.right, rg[0] + rg[2] + rm); val cy1 = minOf(l.bottom, rg[1] + rg[3] + rm)
            val c = l.copy()
            // With no overlap, the copy collapses to zero size at its origin with an empty alpha
            // buffer.
            if (cx1 <= cx0 || cy1 <= cy0) { c.right = l.left; c.bottom = l.top; c.pixelOverride = LayerPixels(c, null, null, null, ByteArray(0), null); return c }
            val po = l.pixelOverride
            var maskOv: ByteArray? = null
            l.mask?.let { m ->
                if (m.width > 0 && m.height > 0) {
                    val mx0 = maxOf(m.left, cx0); val my0 = maxOf(m.top, cy0); val mx1 = minOf(m.right, cx1); val my1 = minOf(m.bottom, cy1)
                    if (mx1 > mx0 && my1 > my0) {
                        maskOv = if (po?.mask != null) {
                            val rw = mx1 - mx0; val ov = ByteArray(rw * (my1 - my0))
                            for (y in my0 until my1) System.arraycopy(po.mask, (y - m.top) * m.width + (mx0 - m.left), ov, (y - my0) * rw, rw)
                            ov
                        } else if (po == null) {
                            // The mask channel (id -2) is decoded only for the kept rect, and only
                            // when there is no pixel override.
                            l.channels.firstOrNull { it.id == -2 }?.let { PsdParser.decodeChannelRect(psd, it, m.width, m.height, mx0 - m.left, my0 - m.top, mx1 - m.left, my1 - m.top) }
                        } else null
                        c.mask = MaskInfo(my0, mx0, my1, mx1, m.defaultColor, m.flags)
                    } else c.mask = MaskInfo(cy0, cx0, cy0, cx0, m.defaultColor, m.flags)
                }
            }
            // In gray mode a single channel is decoded and reused as g and b.
            val gray = psd.colorMode == 1
            fun cut(src: ByteArray?, id: Int): ByteArray? {
                val lx0 = cx0 - l.left; val ly0 = cy0 - l.top; val lx1 = cx1 - l.left; val ly1 = cy1 - l.top
                if (po != null) {
                    if (src == null) return null
                    val rw = lx1 - lx0; val ov = ByteArray(rw * (ly1 - ly0))
                    // Source rows are l.width bytes wide, and only the crop columns are copied.
                    for (y in ly0 until ly1) System.arraycopy(src, y * l.width + lx0, ov, (y - ly0) * rw, rw)
                    return ov
                }
                l.channels.firstOrNull { it.id == id }?.let { return PsdParser.decodeChannelRect(psd, it, l.width, l.height, lx0, ly0, lx1, ly1) }
                return null
            }
            val r = cut(po?.r, 0)
            val g = if (gray) r else cut(po?.g, 1)
            val b = if (gray) r else cut(po?.b, 2)
            val a = cut(po?.a, -1)
            // The bounds now match the cut buffers' size.
            c.left = cx0; c.top = cy0; c.right = cx1; c.bottom = cy1
            c.pixelOverride = LayerPixels(c, r, g, b, a, maskOv, po?.vmask, po?.docW ?: 0, po?.vx ?: 0, po?.vy ?: 0)
            return c
        }
        fun walk(g: GroupNode): GroupNode {
            val kids = g.children.map { k -> when (k) { is LayerNode -> LayerNode(cropLayer(k.layer)); is GroupNode -> walk(k) } }.toMutableList()
            return GroupNode(g.layer, kids)
        }
        return walk(root)
    }

    private fun crop(c: Canvas, t: IntArray): Canvas {
        val out = Canvas(t[2], t[3], t[0], t[1])
        // These are the tile offsets from the rendered canvas origin.
        val xOff = t[0] - c.ox
        val yOff = t[1] - c.oy
        for (row in 0 until t[3]) System.arraycopy(c.px, ((yOff + row) * c.width + xOff) * 4, out.px, row * t[2] * 4, t[2] * 4)
        return out
    }
}
