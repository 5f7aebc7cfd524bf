/*
 * Composites a PsdFile layer tree into a Canvas that is the region's size, with document
 * coordinates shifted by originX/originY. render first turns fill layers into pixel layers
 * (liveFills). renderChildren then splits each child list into single nodes and clipping runs:
 * adjustments edit the canvas in place, groups are pass-through or isolated, and styled nodes go
 * through Effects recipes cached in fxCache. Layer planes come from pixels(), which prefers
 * override pixels, then the cache, then decoding, and adds vector-mask coverage.
 */
package com.talrito.psd

import kotlin.math.roundToInt

/**
 * Area threshold used by fxClip to decide when styles are computed only near the region.
 */
const val FX_FULL_PIXELS = 4_000_000L

/** 把 [PsdFile] 的图层树按 PS 规则合成。
 *  画布 = 剪裁区域（region），坐标平移；调整层作用于其下方已合成内容，剪贴组可嵌套；支持图层样式。 */
class Renderer(
    private val psd: PsdFile,
    private val time: Double? = Timeline.docTime(psd),
    private val root: GroupNode = psd.root, // 渲染根
    lightOverride: Pair<Double, Double>? = null, // 全局光覆盖；为空时按时间轴取全局光
    private val fxCache: FxCache? = null, // 图层样式配方缓存
    private val region: IntArray? = null, // 剪裁矩形 [x0,y0,w,h]；画布=区域，坐标平移
    private val pixelCache: PixelCache? = null, // 图层解码像素缓存
) {
    private val docWidth = psd.width
    private val docHeight = psd.height
    /**
     * With no region, the origin is 0,0 and the canvas covers the whole document.
     */
    private val originX = region?.get(0) ?: 0
    private val originY = region?.get(1) ?: 0
    private val regionWidth = region?.get(2) ?: docWidth
    private val regionHeight = region?.get(3) ?: docHeight

    /**
     * Each call creates a new region-sized canvas, used for offscreen content and probes.
     */
    private fun newCanvas(): Canvas = Canvas(regionWidth, regionHeight, originX, originY)

    private val gray = psd.colorMode == 1

    // 全局光覆盖优先；否则有时间轴时按时刻取全局光，都没有则用文档自带的全局光。
    private val light = lightOverride ?: time?.let { Timeline.globalLight(psd, it) }
    /**
     * Each value falls back separately to the document's own angle or altitude.
     */
    private val globalAngle = light?.first ?: psd.globalAngle
    private val globalAltitude = light?.second ?: psd.globalAltitude
    /**
     * Parsed on first use and shared by fill generation and effects.
     */
    private val patterns by lazy { Patterns.parse(psd) } // 图案表懒解析一次

    /**
     * Only the live root's children are rendered; the root's own layer is not drawn.
     */
    fun render(): Canvas = run { val out = newCanvas(); renderChildren(liveFills(root).children, out); out }

    /** 渲染根的活化树（内容型填充已生成像素）。 */
    fun liveTree(): GroupNode = liveFills(root)

    /** 内容型填充层是否需要生成像素：有填充、尚未活化，且无像素或填充已脏。 */
    private fun needsLive(l: Layer): Boolean {
        // Layers without a fill never need generation.
        l.fill ?: return false
        if (l.liveFill) return false
        // Example: a fill layer with width 0 and liveFill false needs pixels, even when fillDirty
        // is false.
        return l.width <= 0 || l.height <= 0 || l.fillDirty
    }

    /** 把需要活化的内容型填充层替换成带生成像素的层副本；无待活化层时原树直接返回。 */
    private fun liveFills(n: GroupNode): GroupNode {
        // First a quick scan of every document layer; if none needs pixels, the tree is returned
        // as the same instance.
        if (psd.layers.none { needsLive(it) }) return n // 无待活化层：免逐节点重建
        // The subtree may still contain no pending layer even when the document does.
        if (!hasLive(n)) return n
        return liveFillsWalk(n)
    }

    /** 逐节点重建树，层经 [liveFillsMap] 活化。 */
    private fun liveFillsWalk(n: GroupNode): GroupNode {
        // Every node is rebuilt, but liveFillsMap returns unchanged layers as they are.
        val l = n.layer?.let { liveFillsMap(it) }
        val kids = n.children.map { ch -> when (ch) {
            is LayerNode -> LayerNode(liveFillsMap(ch.layer))
            is GroupNode -> liveFillsWalk(ch) } }.toMutableList()
        return GroupNode(l, kids)
    }

    /** 内容型填充层 → 按文档尺寸生成像素，返回以该像素为覆盖像素的层副本；无需活化或生成失败时原样返回。 */
    private fun liveFillsMap(l: Layer): Layer {
        if (!needsLive(l)) return l
        val (key, desc) = l.fill!!
        val vm = l.vectorMask?.takeIf { it.enabled }
        // When generation returns null, the original layer is kept.
        val rgb = FillLayers.generate(key, desc, docWidth, docHeight, patterns, vm?.bounds(docWidth, docHeight)) ?: return l
        // Enabled vector-mask coverage becomes the alpha plane, and vectorMask is then cleared on
        // c so pixels() does not apply it again.
        val cov = vm?.coverage(docWidth, docHeight)
        val mk = if (l.mask != null) pixels(l).mask else null
        // Clamps to 0..1 and rounds; for example 0.5 maps to 128.
        fun toBytes(a: FloatArray) = ByteArray(a.size) { (a[it].coerceIn(0f, 1f) * 255).roundToInt().toByte() }
        val c = l.copy()
        // Generated pixels cover the whole document, so the bounds are set to it.
        c.left = 0; c.top = 0; c.right = docWidth; c.bottom = docHeight
        c.vectorMask = null // 矢量蒙版覆盖率已写入 alpha
        // Marks the layer so needsLive returns false for it.
        c.liveFill = true
        c.pixelOverride = LayerPixels(c, toBytes(rgb.first), toBytes(rgb.second), toBytes(rgb.third), cov?.let { toBytes(it) }, mk)
        return c
    }

    /** 树内是否有待活化的内容型填充层。 */
    private fun hasLive(n: GroupNode): Boolean =
        n.layer?.let { needsLive(it) } == true || n.children.any { ch -> if (ch is GroupNode) hasLive(ch) else needsLive(ch.layer!!) }

    /**
     * Nodes without a layer are visible; a hidden flag always hides a node, and otherwise the
     * timeline decides when there is one.
     */
    private fun visible(n: Node): Boolean {
        val l = n.layer ?: return true
        if (l.hidden) return false
        if (time == null) return true // 无时间轴：按图层自带可见性
        return Timeline.active(l, time)
    }

    /** 层是否带开启的图层样式。 */
    private fun fxOn(l: Layer?) = l?.hasEnabledEffects == true

    /**
     * Each non-clipping child is a base that takes the clipping children directly after it.
     * Example: [A, B(clip), C(clip), D] gives a clip group of A with B and C, then D alone. A
     * clipping child at index 0 becomes a base itself.
     */
    private fun renderChildren(children: List<Node>, out: Canvas) {
        var i = 0
        while (i < children.size) {
            val base = children[i]
            var j = i + 1
            while (j < children.size && children[j].layer?.clipping == true) j++
            if (j == i + 1) renderNode(base, out) else renderClipGroup(base, children.subList(i + 1, j), out)
            i = j
        }
    }

    /**
     * Adjustment layers take precedence over styles, and styled layers over plain drawing.
     */
    private fun renderNode(n: Node, out: Canvas) {
        if (!visible(n)) return
        when (n) {
            is LayerNode -> {
                val l = n.layer
                when {
                    l.isAdjustment -> applyAdjustment(l, out)
                    // 有样式的层经配方缓存重放
                    fxOn(l) -> drawLayerFx(l, out)
                    else -> drawLayer(l, out, l.opacity / 255f, l.blendMode, atop = false)
                }
            }
            is GroupNode -> renderGroup(n, out)
        }
    }

    /** 组的混合模式：有 sectionBlend 用它，否则用 blendMode。 */
    private fun groupBlend(l: Layer): String =
        l.sectionBlend ?: l.blendMode

    private fun renderGroup(g: GroupNode, out: Canvas) {
        // A group node without a layer draws its children directly into out.
        val l = g.layer ?: run { renderChildren(g.children, out); return }
        val blend = groupBlend(l)
        val groupOpacity = l.opacity / 255f
        val groupMask = maskPixels(l)
        if (fxOn(l)) {
            // 有样式的组：子树渲为离屏内容，按蒙版裁后整体加样式合成；穿透组按 norm 合成
            val fxMode = if (blend == "pass") "norm" else blend
            // The key holds "G" and the subtree signature, so changes to children invalidate the
            // cached recipe.
            val recipe = fx(listOf("G", signature(g))) {
                val content = newCanvas()
                renderChildren(g.children, content)
                if (groupMask != null) applyMask(content, groupMask)
                // The effect shape is the offscreen alpha after masking.
                val shape = FloatArray(regionWidth * regionHeight) { i -> content.px[i * 4 + 3] }
                Effects.prepare(Raster(originX, originY, regionWidth, regionHeight, content.px), shape,
                    l.effects!!, docWidth, docHeight, globalAngle, globalAltitude, patterns)
            }
            // A null recipe draws nothing.
            recipe?.replay(out, groupOpacity) { sc -> compositeRaster(sc, out, fxMode, groupOpacity, false) }
            return
        } else if (blend == "pass") {
            // Fast path: a fully opaque, unmasked pass-through group adds nothing beyond its
            // children.
            if (groupOpacity >= 1f && groupMask == null) {
                renderChildren(g.children, out)
                return
            }
            // 穿透：子树渲到目标副本上，再按 蒙版×不透明度 与原内容插值
            val tmp = out.copy()
            renderChildren(g.children, tmp)
            val dst = out.px; val src = tmp.px
            for (y in 0 until regionHeight) for (x in 0 until regionWidth) {
                val m = (groupMask?.maskAt(originX + x, originY + y) ?: 1f) * groupOpacity
                val idx = (regionWidth * y + x) * 4
                for (c in 0..3) dst[idx + c] = dst[idx + c] + (src[idx + c] - dst[idx + c]) * m
            }
        } else {
            // Isolated group: children are combined offscreen first, then blended as one raster at
            // the group opacity.
            val content = newCanvas()
            renderChildren(g.children, content)
            if (groupMask != null) applyMask(content, groupMask)
            compositeRaster(Raster(originX, originY, regionWidth, regionHeight, content.px), out, blend, groupOpacity, atop = false)
        }
    }

    /** 图层蒙版逐像素乘入预乘像素；蒙版值 ≥1 的像素不变。 */
    private fun applyMask(c: Canvas, mk: LayerPixels) {
        // All four premultiplied components are scaled, so colour and alpha stay consistent.
        val w = regionWidth; val h = regionHeight; val px = c.px
        for (y in 0 until h) for (x in 0 until w) {
            val m = mk.maskAt(originX + x, originY + y)
            if (m >= 1f) continue
            val idx = (w * y + x) * 4
            for (i in 0..3) px[idx + i] *= m
        }
    }

    private fun renderClipGroup(base: Node, clipped: List<Node>, out: Canvas) {
        // An invisible base draws nothing from the whole clipping run.
        if (!visible(base)) return
        val bl = base.layer ?: return
        if (base is LayerNode && bl.isAdjustment) { applyAdjustment(bl, out); return }
        val blend = groupBlend(bl)
        // Pass-through has no meaning for a clip base, so it blends as norm.
        val fxMode = if (blend == "pass") "norm" else blend // 穿透基底按 norm 合成
        val baseOpacity = bl.opacity / 255f
        if (fxOn(bl)) {
            // 基底有样式：剪贴段整体作样式配方，经缓存重放
            val sig = signature(base)
            // The cache key includes every clipped node's signature, so edits to them invalidate
            // the recipe.
            val clipSig = clipped.map { signature(it) }
            val recipe = fx(listOf("C", sig, clipSig)) { clipContent(base, bl, clipped, withFx = true) as Effects.Recipe? }
            recipe?.replay(out, baseOpacity) { sc -> compositeRaster(sc, out, fxMode, baseOpacity, false) }
            return
        }
        // With withFx false, clipContent always returns its canvas.
        val content = clipContent(base, bl, clipped, withFx = false) as Canvas
        compositeRaster(Raster(originX, originY, regionWidth, regionHeight, content.px), out, fxMode, baseOpacity, false)
    }

    /**
     * Copies the alpha component of each pixel into a plane.
     */
    private fun alphaShape(c: Canvas) = FloatArray(regionWidth * regionHeight) { c.px[it * 4 + 3] }

    /** 剪贴段内容：基底（图层或图层组）渲成离屏，上方剪贴层依次以 atop 合成。
     *  withFx 时返回样式配方（形状取基底 alpha；图层基底填充不透明度 <255 时以满填充重渲取形），否则返回画布。 */
    private fun clipContent(base: Node, bl: Layer, clipped: List<Node>, withFx: Boolean): Any? {
        // The base is drawn at full opacity in norm; callers apply its opacity and blend mode when
        // compositing the result.
        val content = newCanvas()
        when (base) {
            is LayerNode -> drawLayer(bl, content, opacity = 1f, mode = "norm", atop = false)
            // 组基底：子树按蒙版渲为形状当基底
            is GroupNode -> run {
                val group = newCanvas()
                renderChildren(base.children, group)
                maskPixels(bl)?.let { applyMask(group, it) }
                compositeRaster(Raster(originX, originY, regionWidth, regionHeight, group.px), content, "norm", 1f, false)
            }
        }
        // A low fill would thin the base's alpha, so a probe drawn with fill 1 supplies the effect
        // shape. For example, fillOpacity 0 leaves content empty but the probe full.
        val shape = if (!withFx) null else if (base is LayerNode && bl.fillOpacity < 255) {
            val probe = newCanvas()
            drawLayer(bl, probe, opacity = 1f, mode = "norm", atop = false, fillOverride = 1f)
            alphaShape(probe)
        } else alphaShape(content)
        // Clipped layers are drawn in order with atop = true onto the base content; invisible ones
        // are skipped.
        for (cl in clipped) {
            if (!visible(cl)) continue
            val l = cl.layer ?: continue
            when (cl) {
                is LayerNode -> when {
                    l.isAdjustment -> applyAdjustment(l, content)
                    fxOn(l) -> run { // 有样式的剪贴层：单独渲出后 atop 合成
                        val one = newCanvas()
                        drawLayerFx(l, one)
                        compositeRaster(Raster(originX, originY, regionWidth, regionHeight, one.px), content, "norm", 1f, atop = true)
                    }
                    else -> drawLayer(l, content, opacity = l.opacity / 255f, mode = l.blendMode, atop = true)
                }
                is GroupNode -> run {
                    // A clipped group applies its own opacity, mask and blend inside renderGroup,
                    // then joins at full opacity.
                    val g0 = newCanvas()
                    renderGroup(cl, g0)
                    compositeRaster(Raster(originX, originY, regionWidth, regionHeight, g0.px), content, "norm", 1f, atop = true)
                }
            }
        }
        return if (shape != null) Effects.prepare(Raster(originX, originY, regionWidth, regionHeight, content.px),
            shape, bl.effects!!, docWidth, docHeight, globalAngle, globalAltitude, patterns)
        else content
    }

    /** 按键（附文档尺寸、全局光、时间；区域相关时附区域）取样式配方缓存；无缓存时直接计算。 */
    private fun fx(key: List<Any?>, regionDep: Boolean = true, make: () -> Effects.Recipe?): Effects.Recipe? {
        // The key is extended with document size, light and time, plus region bounds when
        // regionDep is set. With a cache, the result is whatever get returns; make is called
        // directly only when there is no cache.
        if (fxCache != null) {
            fxCache.get(key + listOf(docWidth, docHeight, globalAngle, globalAltitude, time) +
                (if (regionDep && region != null) listOf(originX, originY, regionWidth, regionHeight) else emptyList()),
                make)?.let { return it }
        }
        return if (fxCache == null) make() else null
    }

    /** 有区域且层盒外扩 mg 后面积超过 4,000,000 像素时，样式只按区域附近计算。 */
    private fun fxClip(l: Layer, mg: Int): Boolean {
        // Example: with a region, a 3000x2000 box and margin 0 gives 6,000,000 > 4,000,000, so
        // styles are clipped.
        if (region == null) return false // 无区域=全画布
        val x0 = maxOf(0, l.left - mg); val y0 = maxOf(0, l.top - mg)
        val x1 = minOf(docWidth, l.right + mg); val y1 = minOf(docHeight, l.bottom + mg)
        return ((x1 - x0).toLong() * (y1 - y0)) > FX_FULL_PIXELS
    }

    /** 节点指纹，作样式缓存键。 */
    private fun signature(n: Node): Any = when (n) {
        is LayerNode -> n.layer.let { l -> listOf(l, l.flags, l.opacity, l.fillOpacity,
            l.left, l.top, l.pixelOverride, l.effects?.run(System::identityHashCode)) }
        is GroupNode -> n.layer.let { l -> listOf(l, l?.flags, l?.opacity, n.children.map { signature(it) }) }
    }

    private fun applyAdjustment(l: Layer, out: Canvas) {
        val adj = l.adjustment ?: return
        // Example: opacity 255 with fill 128 gives about 0.502.
        val op = (l.opacity / 255f) * (l.fillOpacity / 255f) // 不透明度×填充
        if (op <= 0f) return
        val mask = maskPixels(l)
        // 调整结果按图层混合模式与原色混合，再按 蒙版×不透明度 插值
        val blend = BlendModes.get(l.blendMode)
        val d = out.px
        val rgb = FloatArray(3); val cur = FloatArray(3)
        for (y in 0 until regionHeight) for (x in 0 until regionWidth) {
            // Fully transparent pixels are skipped, since they have no colour to adjust.
            val idx = (regionWidth * y + x) * 4; val a = d[idx + 3]; if (a <= 0f) continue
            val mSrc = mask?.maskAt(originX + x, originY + y) ?: 1f
            val sOp = op * mSrc
            if (sOp <= 0f) continue
            for (k in 0..2) { // 预乘 → 直色
                // Unpremultiplies and clamps, then keeps both the current and the to-be-mapped
                // value.
                val v = (d[idx + k] / a).coerceIn(0f, 1f)
                cur[k] = v; rgb[k] = v
            }
            // adj.map rewrites rgb in place.
            adj.map(rgb)
            for (k in 0..2) {
                // An unknown blend mode uses the mapped colour directly.
                val v = if (blend != null) blend(cur[k], rgb[k]) else rgb[k]
                // Example: cur 0.2, v 0.8 and sOp 0.5 give 0.5 straight, multiplied by alpha a.
                d[idx + k] = (cur[k] + (v - cur[k]) * sOp) * a
            }
        }
    }

    /** 有图层蒙版时取层像素（含蒙版），否则 null。 */
    private fun maskPixels(l: Layer): LayerPixels? = if (l.hasMask) pixels(l) else null

    /** 层像素：优先覆盖像素，其次缓存/解码。矢量蒙版开启时附上覆盖率；有区域时只算所需矩形。 */
    fun pixels(l: Layer): LayerPixels {
        // Override pixels win over the cache, and the cache over decoding.
        val pixels = l.pixelOverride ?: pixelCache?.get(l) { decode(l) } ?: decode(l)
        // Planes that already carry coverage, and fill layers (whose coverage is in alpha), are
        // returned unchanged.
        if (pixels.vmask != null || l.fill != null) return pixels
        val vm = l.vectorMask?.takeIf { it.enabled } ?: return pixels
        // Without a region, coverage spans the whole document with stride docWidth.
        if (region == null) return LayerPixels(pixels.layer, pixels.r, pixels.g, pixels.b, pixels.a, pixels.mask,
            vm.coverage(docWidth, docHeight), docWidth)
        // 有区域：覆盖率只算层盒（外扩样式 margin）与区域附近的交集
        val fx = l.effects?.takeIf { l.hasEnabledEffects }
        val mg = if (fx != null) Effects.margin(fx) else 0
        var ox0 = maxOf(0, l.left - mg); var oy0 = maxOf(0, l.top - mg)
        var ox1 = minOf(docWidth, l.right + mg); var oy1 = minOf(docHeight, l.bottom + mg)
        // Unstyled layers, and styled layers that fxClip limits, are further narrowed to the
        // region expanded by reach.
        if (fx == null || fxClip(l, mg)) {
            val rm = if (fx != null) Effects.reach(fx) else 0
            ox0 = maxOf(ox0, originX - rm); oy0 = maxOf(oy0, originY - rm)
            ox1 = minOf(ox1, originX + regionWidth + rm); oy1 = minOf(oy1, originY + regionHeight + rm)
        }
        // An empty intersection returns the planes without coverage.
        if (ox1 <= ox0 || oy1 <= oy0) return pixels
        return LayerPixels(pixels.layer, pixels.r, pixels.g, pixels.b, pixels.a, pixels.mask,
            vm.coverageRect(docWidth, docHeight, ox0, oy0, ox1 - ox0, oy1 - oy0), ox1 - ox0, ox0, oy0)
    }

    /** 按通道 id 解码层的通道；无此通道 → null。 */
    private fun channelBytes(l: Layer, id: Int, cw: Int, chh: Int): ByteArray? =
        l.channels.firstOrNull { it.id == id }?.let { PsdParser.decodeChannel(psd, it, cw, chh) }

    private fun decode(l: Layer): LayerPixels {
        val w = l.width; val h = l.height
        val mk = l.mask
        // Mask channel -2 is decoded at the mask rectangle's size, not the layer's.
        val mask = if (mk != null) channelBytes(l, -2, mk.width, mk.height) else null
        // Grayscale shares one plane for r, g and b; channels not found stay null.
        if (gray) { // 灰度：单通道作三色
            val gch = channelBytes(l, 0, w, h); val ach = channelBytes(l, -1, w, h)
            return LayerPixels(l, gch, gch, gch, ach, mask)
        }
        return LayerPixels(l, channelBytes(l, 0, w, h), channelBytes(l, 1, w, h),
            channelBytes(l, 2, w, h), channelBytes(l, -1, w, h), mask)
    }

    /** 带图层样式的层：准备样式配方（必要时按区域裁），经缓存重放合成。 */
    private fun drawLayerFx(l: Layer, out: Canvas) {
        val effects = l.effects ?: return
        val opacity = l.opacity / 255f
        val clip = fxClip(l, Effects.margin(effects))
        // Besides the signature, the key includes right, bottom, mask and vectorMask, so resizes
        // and mask edits miss the cache.
        val cacheKey = listOf("L", signature(LayerNode(l)), l.right, l.bottom, l.mask, l.vectorMask)
        // clip doubles as regionDep: region bounds enter the key only when the recipe is
        // region-limited.
        val recipe = fx(cacheKey, clip) { layerFx(l, effects, clip) }
        recipe?.replay(out, opacity) { sc -> compositeRaster(sc, out, l.blendMode, opacity, false) }
    }

    /** 在层盒外扩 margin 的范围内（clip 时再限于区域附近）取层的预乘内容与形状，生成样式配方；范围为空返回 null。 */
    private fun layerFx(l: Layer, effects: Map<String, Any?>, fxClip: Boolean): Effects.Recipe? {
        val mg = Effects.margin(effects)
        var ox0 = maxOf(0, l.left - mg); var oy0 = maxOf(0, l.top - mg)
        // Box limits match those used in pixels(), so coverage and effect content cover the same
        // area.
        var ox1 = minOf(docWidth, l.right + mg); var oy1 = minOf(docHeight, l.bottom + mg)
        if (fxClip) {
            val rm = Effects.reach(effects)
            ox0 = maxOf(ox0, originX - rm); oy0 = maxOf(oy0, originY - rm)
            ox1 = minOf(ox1, originX + regionWidth + rm); oy1 = minOf(oy1, originY + regionHeight + rm)
        }
        // An empty area gives no recipe, so drawLayerFx draws nothing.
        if (ox1 <= ox0 || oy1 <= oy0) return null
        val w = ox1 - ox0; val h = oy1 - oy0
        val img = Raster(ox0, oy0, w, h)
        val shape = FloatArray(w * h)
        val bw = l.width
        if (bw > 0 && l.height > 0) {
            val src = pixels(l)
            val fill = l.fillOpacity / 255f
            val hasMask = l.hasMask
            // Only the part of the layer box inside the effect area is copied; the rest of img and
            // shape stays zero.
            for (y in maxOf(oy0, l.top) until minOf(oy1, l.bottom)) {
                for (x in maxOf(ox0, l.left) until minOf(ox1, l.right)) {
                    // Index into the layer's own row-major planes, with stride equal to the layer
                    // width.
                    val li = (y - l.top) * bw + (x - l.left)
                    // A missing alpha plane counts as opaque.
                    var a = src.a?.let { (it[li].toInt() and 0xFF) / 255f } ?: 1f
                    if (hasMask) a *= src.maskAt(x, y)
                    if (a <= 0f) continue
                    val di = (y - oy0) * w + (x - ox0)
                    // The shape gets coverage without fill, so effects still see a layer with zero
                    // fill.
                    shape[di] = a
                    val o = di * 4
                    val ca = a * fill // 形状×填充不透明度
                    img.px[o]     = ((src.r?.get(li)?.toInt() ?: 0) and 0xFF) / 255f * ca // 预乘
                    img.px[o + 1] = ((src.g?.get(li)?.toInt() ?: 0) and 0xFF) / 255f * ca
                    img.px[o + 2] = ((src.b?.get(li)?.toInt() ?: 0) and 0xFF) / 255f * ca
                    img.px[o + 3] = ca
                }
            }
        }
        return Effects.prepare(img, shape, effects, docWidth, docHeight, globalAngle, globalAltitude, patterns)
    }

    /** 把层像素按 不透明度×填充（或 fillOverride）与混合模式画到画布（只画与区域的交集）。 */
    private fun drawLayer(l: Layer, out: Canvas, opacity: Float, mode: String, atop: Boolean, fillOverride: Float? = null) {
        val lw = l.width; val lh = l.height
        if (lw <= 0 || lh <= 0) return
        // Intersects the layer box with the region in document coordinates.
        val y0 = maxOf(originY, l.top); val y1 = minOf(originY + regionHeight, l.bottom)
        val x0 = maxOf(originX, l.left); val x1 = minOf(originX + regionWidth, l.right)
        if (x1 <= x0 || y1 <= y0) return
        // Example: opacity 0.5 with fill 128 gives about 0.25.
        val alphaMul = (fillOverride ?: (l.fillOpacity / 255f)) * opacity
        if (alphaMul <= 0f) return
        val px = pixels(l)
        val hasMask = l.hasMask
        val blend = BlendModes.get(mode)
        val dissolve = mode == "diss"
        for (y in y0 until y1) for (x in x0 until x1) {
            val li = (y - l.top) * lw + (x - l.left)
            var a = (px.a?.let { (it[li].toInt() and 0xFF) / 255f } ?: 1f) * alphaMul
            if (hasMask) a *= px.maskAt(x, y)
            // Each pixel becomes fully shown or fully hidden by comparing noise at its document
            // position with a.
            if (dissolve) a = if (Compose.noise(x, y) < a) 1f else 0f // 溶解：按噪声取全显或全隐
            if (a <= 0f) continue
            val r = ((px.r?.get(li)?.toInt() ?: 0) and 0xFF) / 255f
            val g = ((px.g?.get(li)?.toInt() ?: 0) and 0xFF) / 255f
            val b = ((px.b?.get(li)?.toInt() ?: 0) and 0xFF) / 255f
            // The canvas index converts document coordinates back to region coordinates.
            Compose.blendPixel(out.px, (regionWidth * (y - originY) + (x - originX)) * 4, r, g, b, a, blend, atop)
        }
    }

    /** 把预乘光栅按混合模式与不透明度合成到画布（只合成与区域的交集）。 */
    private fun compositeRaster(src: Raster, out: Canvas, mode: String, opacity: Float, atop: Boolean) {
        val blend = BlendModes.get(mode)
        val dissolve = mode == "diss"
        val s = src.px
        // Bounds are in raster coordinates; for example src.y0 = -10 with originY 0 starts at row
        // 10.
        val ya = maxOf(0, originY - src.y0); val yb = minOf(src.h, originY + regionHeight - src.y0)
        val xa = maxOf(0, originX - src.x0); val xb = minOf(src.w, originX + regionWidth - src.x0)
        for (y in ya until yb) for (x in xa until xb) {
            val o = (src.w * y + x) * 4
            val sa = s[o + 3]
            if (sa <= 0f) continue
            val gx = src.x0 + x; val gy = src.y0 + y
            // Alpha above 1 is clamped, while colour is unpremultiplied by the raw sa.
            var a = minOf(1f, sa) * opacity
            if (dissolve) a = if (Compose.noise(gx, gy) < a) 1f else 0f
            if (a <= 0f) continue
            Compose.blendPixel(out.px, (regionWidth * (gy - originY) + (gx - originX)) * 4,
                s[o] / sa, s[o + 1] / sa, s[o + 2] / sa, a, blend, atop)
        }
    }
}
