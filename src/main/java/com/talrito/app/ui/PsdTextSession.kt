/*
 * Wraps one PSD as an editing session whose edits live in a PsdDoc tree, leaving the parsed file
 * untouched. At construction it walks into the smart objects to list text and smart-object layers.
 * Text and image replacements are stored in the doc that owns the layer, then propagated outward
 * by re-rendering each inner doc into its parent. Whole-document output comes from the edited
 * tree, drawn in one pass or in tiles depending on a memory budget, and is saved together with
 * visibility and offset edits. Undo and redo restore snapshots of both the doc tree and the layer
 * edits.
 */
package com.talrito.app.ui

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect
import com.talrito.app.export.PngStream
import com.talrito.app.text.AndroidTextReplacer
import com.talrito.psd.Animator
import com.talrito.psd.ArgbImage
import com.talrito.psd.Canvas
import com.talrito.psd.Compat
import com.talrito.psd.Fit
import com.talrito.psd.FxCache
import com.talrito.psd.GroupNode
import com.talrito.psd.Layer
import com.talrito.psd.LayerEdits
import com.talrito.psd.LayerNode
import com.talrito.psd.Node
import com.talrito.psd.PixelCache
import com.talrito.psd.PsdException
import com.talrito.psd.PsdFile
import com.talrito.psd.PsdWriter
import com.talrito.psd.Renderer
import com.talrito.psd.SmartObjects
import com.talrito.psd.TextModels
import com.talrito.psd.Tiles
import com.talrito.psd.Timeline
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 一个 PSD 的编辑会话：收集文本层和智能对象，负责换字、换图、渲染、导出与撤销。
 */
class PsdTextSession(val psd: PsdFile, val name: String) {

    /** 最近一次操作的提示（文字缩放、超出画布、清掉内部改动等），没有则为 null */
    var note: String? = null

    /** 文档树：换字/换图的编辑都记在这里，不改原始数据 */
    private val root = PsdDoc(psd)

    /** 文本图层（含智能对象内部的） */
    val textLayers = ArrayList<LayerRef>()

    /** 智能对象图层（含嵌套的） */
    val smartLayers = ArrayList<LayerRef>()

    /**
     * Must stay after textLayers and smartLayers, because property initializers run in declaration
     * order and collect fills those lists.
     */
    init { collect(root, emptyList(), 0) }

    /** 整张图涉及的全部字体（去重） */
    val fontsUsed: List<String> by lazy { textLayers.flatMap { fonts(it) }.distinct() }

    /**
     * An unrecognised kind is cached as an empty string so getOrPut does not rerun the regexes,
     * and kindOf turns it into null.
     */
    private val kinds = HashMap<String, String>()

    /** 能认出类型的图层数 */
    val keyCount: Int by lazy {
        textLayers.count { kindOf(it) != null } + smartLayers.count { kindOf(it) != null }
    }

    /** 特效缓存，上限 80MB */
    private val fxCache = FxCache(80L shl 20)

    val compat: List<Compat.Issue> by lazy { Compat.diagnose(psd) }

    /** 递归收集，智能对象最多往里进三层 */
    private fun collect(d: PsdDoc, path: List<Layer>, depth: Int) {
        // The top document is depth 0, so docs at depths 1 to 3 are walked; smart objects found at
        // depth 3 are still listed, but their contents are not.
        for (l in d.psd.layers) {
            if (l.text != null) textLayers.add(LayerRef(path, l))
            if (l.smartObject != null) {
                smartLayers.add(LayerRef(path, l))
                // The path gains the smart-object layer, so each LayerRef records the chain of
                // smart objects leading to its owning doc.
                if (depth < 3) d.inner(l)?.let { collect(it, path + l, depth + 1) }
            }
        }
    }

    /**
     * Folds from the root through each smart-object layer in the path, so an empty path yields
     * root; paths made by collect only hold layers whose inner doc existed.
     */
    private fun docOf(path: List<Layer>): PsdDoc = path.fold(root) {
        d, l -> d.inner(l) ?: throw IllegalStateException("no inner psd: ${l.name}")
    }

    private fun docOf(r: LayerRef) = docOf(r.path)

    /** 图层当初的文本（没换过的）；解析不出时用图层名 */
    fun originalText(r: LayerRef): String =
        r.layer.text?.let { TextModels.parse(it)?.text }?.replace('\r', '\n')?.replace('\u0003', '\n')?.trimEnd('\n')
            ?: r.layer.name

    /**
     * Replacement texts are keyed by layer index inside the owning doc, so equal indices in
     * different docs do not collide.
     */
    fun currentText(r: LayerRef): String = docOf(r).texts[r.layer.index] ?: originalText(r)

    fun fonts(r: LayerRef): List<String> =
        (r.layer.text?.let { TextModels.parse(it)?.fonts } ?: emptyList()).filterNot { it.startsWith("AdobeInvis") }

    /** 按图层名（文本层再看原文）认出图层类型；认不出返回 null，结果按图层缓存 */
    fun kindOf(r: LayerRef): String? = kinds.getOrPut(r.key) {
        val name = r.layer.name
        if (r.layer.smartObject != null)
            // For smart objects only the layer name is checked, and QR wins over signature when
            // both match.
            if (QR_RE.containsMatchIn(name)) "二维码" else if (SIGN_RE.containsMatchIn(name)) "署名" else ""
        else {
            // 署名优先于数字，名字和原文都看
            val text = originalText(r)
            // Example: text "姓名 No.7" matches SIGN_RE, so it becomes 署名 before NUM_RE is tried.
            if (SIGN_RE.containsMatchIn(name) || SIGN_RE.containsMatchIn(text)) "署名"
            else if (NUM_RE.containsMatchIn(name) || NUM_RE.containsMatchIn(text)) "数字"
            else ""
        }
    }.ifEmpty { null }

    /**
     * Counts refs whose path is non-empty, meaning layers that sit inside some smart object.
     */
    val nestedCount: Int
        get() = textLayers.count { it.path.isNotEmpty() } + smartLayers.count { it.path.isNotEmpty() }

    /** 智能对象的画布尺寸；不是智能对象时为 (0, 0) */
    fun canvasSize(r: LayerRef): Pair<Int, Int> =
        r.layer.smartObject?.let { it.width.roundToInt() to it.height.roundToInt() } ?: (0 to 0)

    fun isImageReplaced(r: LayerRef) = docOf(r).images.containsKey(r.layer.index)

    fun fitOf(r: LayerRef): Fit = docOf(r).fits[r.layer.index] ?: Fit.CONTAIN

    fun dropCaches() { fxCache.clear() }

    // ── 兼容性 ──
    // 只留不以「文字层」开头的问题
    val compatWarnings: List<Compat.Issue> get() = compat.filterNot { it.title.startsWith("文字层") }

    // ── 渲染与导出 ──

    /** 整份画布渲染（编辑已套用） */
    fun renderCanvas(): Canvas =
        Renderer(psd, Timeline.docTime(psd), editedTree(), fxCache = fxCache).render()

    fun render(): Bitmap = renderBitmap()

    /** 整张画布超出内存 4/10 的预算（或强制分块）时走分块渲染 */
    val tiled: Boolean
        get() = forceTiles || Tiles.needed(psd.width, psd.height, Runtime.getRuntime().maxMemory() * 4 / 10)

    /** 位图不超过内存 1/6 的缩放比例 */
    val bitmapScale: Double
        get() {
            val cap = Runtime.getRuntime().maxMemory() / 6
            val need = psd.width.toLong() * psd.height * 4
            // Example: if the full ARGB bitmap needs four times the cap, the scale is sqrt(0.25) =
            // 0.5, which halves each side and quarters the bytes.
            return if (need <= cap) 1.0 else sqrt(cap.toDouble() / need)
        }

    val reduced: Boolean get() = bitmapScale < 1.0

    /** 渲染成位图；[maxSide] 大于 0 时限制长边。分块时逐块缩放画进同一张位图 */
    fun renderBitmap(maxSide: Int = 0): Bitmap {
        // Every full render clears the thumbnail cache, so thumb renders layers again afterwards.
        synchronized(thumbs) { thumbs.clear() }
        val own = max(psd.width, psd.height)
        var s = bitmapScale
        if (maxSide > 0) s = min(s, maxSide.toDouble() / own)
        // Passes 0 when no shrink is needed; otherwise passes the long side, e.g. 4000 × 0.5 =
        // 2000.
        if (!tiled) return toBitmap(renderCanvas(), if (s >= 1.0) 0 else max(1, (own * s).roundToInt()))
        val ts = s.coerceAtMost(1.0)
        val outW = max(1, (psd.width * ts).roundToInt())
        val outH = max(1, (psd.height * ts).roundToInt())
        val bmp = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        val c = android.graphics.Canvas(bmp)
        val p = Paint(Paint.FILTER_BITMAP_FLAG)
        val sx = outW.toDouble() / psd.width
        val sy = outH.toDouble() / psd.height
        // Tile t is [x, y, width, height] in document pixels, and sx and sy map it into the output
        // bitmap.
        Tiles.render(psd, editedTree(), Timeline.docTime(psd), TILE, fxCache,
            pixelCache = PixelCache(Runtime.getRuntime().maxMemory() / 10)) { t, c2 ->
            val img = SmartObjects.canvasToArgb(c2)
            val tb = Bitmap.createBitmap(img.px, img.width, img.height, Bitmap.Config.ARGB_8888)
            val d = Rect((t[0] * sx).roundToInt(), (t[1] * sy).roundToInt(), ((t[0] + t[2]) * sx).roundToInt(), ((t[1] + t[3]) * sy).roundToInt())
            // At full scale the tile is drawn at its document origin; otherwise it is stretched
            // into its scaled rectangle with bitmap filtering.
            if (ts >= 1.0) c.drawBitmap(tb, t[0].toFloat(), t[1].toFloat(), null) else c.drawBitmap(tb, null, d, p)
            tb.recycle()
            // Returning true lets Tiles.render go on to the next tile.
            true
        }
        return bmp
    }

    /** 分块渲染并边出边写 PNG；[progress] 返回 false 时取消 */
    fun writeTiledPng(out: OutputStream, progress: (Float) -> Boolean) {
        val w = psd.width; val h = psd.height
        val png = PngStream(out, w, h)
        // For a 1000-pixel-wide image this is 1000 × 512 × 4 = 2,048,000 bytes.
        val rows = ByteArray(w * TILE * 4)   // 一整条分块带：同一行的分块拼进来，换行时写出
        var y0 = 0; var bandH = 0; var n = 0
        val total = Tiles.grid(w, h, TILE).size
        var keep = true
        Tiles.render(psd, editedTree(), Timeline.docTime(psd), TILE, fxCache,
            pixelCache = PixelCache(Runtime.getRuntime().maxMemory() / 10)) { t, c ->
            if (t[1] != y0) { png.addRows(rows, 0, bandH); y0 = t[1] }
            // The band height is taken from the latest tile, so a shorter last row of tiles writes
            // only its own rows.
            bandH = t[3]
            // Each tile row is unpremultiplied from the tile's pixels into its x position within
            // the full-width band.
            for (r in 0 until t[3]) PngStream.unpremultiply(c.px, t[2] * r * 4, t[2], rows, (r * w + t[0]) * 4)
            n++
            keep = progress(n.toFloat() / total)
            keep
        }
        // Throws before the last band is flushed and before the PNG stream is closed.
        if (!keep) throw CancellationException("已取消")
        // The loop only flushes when the row changes, so the final band is written here.
        png.addRows(rows, 0, bandH)
        png.close()
    }

    // ── 逐图层渲染（图层卡片缩略图）──

    private fun GroupNode.findNode(index: Int): Node? {
        // Depth-first search that checks each child's own layer before descending into it; the
        // first match wins.
        for (n in children) {
            if (n.layer?.index == index) return n
            if (n is GroupNode) n.findNode(index)?.let { return it }
        }
        return null
    }

    /**
     * Adjustment layers have no bounds; a group's bounds are the union of its children's bounds,
     * or null when none have any.
     */
    private fun Node.bounds(): IntArray? = when (this) {
        is LayerNode -> layer.takeIf { !it.isAdjustment }?.let {
            // 没有像素但有填充的图层按整张画布算
            if (it.width > 0 && it.height > 0) intArrayOf(it.left, it.top, it.right, it.bottom)
            else if (it.fill != null) intArrayOf(0, 0, psd.width, psd.height) else null
        }
        is GroupNode -> children.mapNotNull { it.bounds() }.takeIf { it.isNotEmpty() }?.let {
            intArrayOf(it.minOf { b -> b[0] }, it.minOf { b -> b[1] }, it.maxOf { b -> b[2] }, it.maxOf { b -> b[3] })
        }
    }

    /**
     * 单个图层（去掉隐藏标记和剪贴）单独渲染成位图，裁到可见像素。
     * 区域太大时改走分块，按内存预算和 [maxSide] 缩小。
     */
    fun renderLayer(l: Layer, maxSide: Int = 0): Bitmap? {
        val src = editedTree().findNode(l.index) ?: return null
        // Works on a copy so the shared tree is untouched; clearing bit 0x02 and clipping lets a
        // hidden or clipped layer still show by itself.
        val layer = src.layer!!.copy().also { it.flags = it.flags and 0x02.inv(); it.clipping = false }
        val node = if (src is LayerNode) LayerNode(layer) else GroupNode(layer, (src as GroupNode).children)
        val cb = node.bounds() ?: return null
        // A group without a layer wraps the node, so the renderer draws this one node alone.
        val single = GroupNode(null, mutableListOf(node))
        // 给特效留边：描边/阴影/辉光都画在框外
        val pad = Tiles.margin(single)
        val left = maxOf(0, cb[0] - pad); val top = maxOf(0, cb[1] - pad)
        val right = minOf(psd.width, cb[2] + pad); val bottom = minOf(psd.height, cb[3] + pad)
        // The padded box is clamped to the canvas, and a box left empty gives null.
        if (right <= left || bottom <= top) return null
        val mem = Runtime.getRuntime().maxMemory()
        if (!Tiles.needed(right - left, bottom - top, mem * 4 / 10)) {
            val region = intArrayOf(left, top, right - left, bottom - top)
            val c = Renderer(psd, Timeline.docTime(psd), single, region = region, fxCache = fxCache).render()
            // 可见像素的紧框：再把透明边切掉
            var x0 = c.width; var y0 = c.height; var x1 = -1; var y1 = -1
            for (y in 0 until c.height) for (x in 0 until c.width)
                // Pixels are four floats, and index 3 is alpha; anything above half of one 8-bit
                // step counts as visible.
                if (c.px[(y * c.width + x) * 4 + 3] > 0.5f / 255) {
                    if (x < x0) x0 = x; if (x > x1) x1 = x
                    if (y < y0) y0 = y; if (y > y1) y1 = y
                }
            if (x1 < 0) return null   // 全透明
            val out = Canvas(x1 - x0 + 1, y1 - y0 + 1)
            // Copies each row of the tight box into the cropped canvas, four floats per pixel.
            for (y in 0 until out.height) System.arraycopy(c.px, ((y0 + y) * c.width + x0) * 4, out.px, y * out.width * 4, out.width * 4)
            return toBitmap(out, maxSide)
        }
        val rw = right - left
        val rh = bottom - top
        // Example: if the region's bytes are four times mem/6, the cap is 0.5; it never enlarges.
        val cap = sqrt((mem / 6).toDouble() / (rh.toLong() * rw * 4)).coerceAtMost(1.0)
        val scale = if (maxSide > 0) min(cap, maxSide.toDouble() / max(rw, rh)) else cap
        val outW = max(1, (rw * scale).roundToInt())
        val outH = max(1, (rh * scale).roundToInt())
        val bmp = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        val c = android.graphics.Canvas(bmp)
        val p = Paint(Paint.FILTER_BITMAP_FLAG)
        val cache = PixelCache(mem / 10)
        // The area limits tiles to the padded box; tile coordinates stay in document space, hence
        // the left and top offsets below.
        Tiles.render(psd, single, Timeline.docTime(psd), TILE, fxCache, pixelCache = cache,
            area = intArrayOf(left, top, rw, rh)) { t, c2 ->
            val img = SmartObjects.canvasToArgb(c2)
            val b = Bitmap.createBitmap(img.px, img.width, img.height, Bitmap.Config.ARGB_8888)
            val tx = t[0] - left; val ty = t[1] - top
            c.drawBitmap(b, null, Rect(
                (tx * scale).roundToInt(), (ty * scale).roundToInt(),
                ((tx + t[2]) * scale).roundToInt(), ((ty + t[3]) * scale).roundToInt(),
            ), p)
            b.recycle()
            true
        }
        return bmp
    }

    /**
     * Keyed by layer index and guarded by synchronizing on the map itself.
     */
    private val thumbs = HashMap<Int, Bitmap>()

    /** 图层缩略图，按图层缓存；渲染失败返回 null，内存不足时先清缓存 */
    fun thumb(l: Layer): Bitmap? {
        synchronized(thumbs) { thumbs[l.index]?.let { return it } }
        // Exceptions return null without caching, so the next call tries again; a null render
        // caches EMPTY_THUMB so it is not retried.
        return ((try { renderLayer(l, 96) } catch (e: Exception) { return null }
            catch (e: OutOfMemoryError) { dropCaches(); return null })
            ?: EMPTY_THUMB).also { synchronized(thumbs) { thumbs[l.index] = it } }
    }

    // ── 智能对象 ──

    /** 改完智能对象内部后自内向外逐级重渲染，更新外层的替换结果。原始数据不受影响 */
    private fun propagate(path: List<Layer>) {
        // Walks from the innermost smart object outward: for path [A, B], B is refreshed inside
        // A's doc first, then A inside the root.
        for (i in path.indices.reversed()) {
            val parent = docOf(path.take(i))
            val so = path[i]
            val child = parent.children[so.index] ?: continue
            // The outer replacement now comes from the rendered child, so any image and fit chosen
            // there are dropped.
            parent.images.remove(so.index)   // 外层的换图设置一并清掉
            parent.fits.remove(so.index)
            // With no edits left inside, the outer replacement is removed and the original
            // smart-object content shows again.
            if (child.replaced.isEmpty()) parent.replaced.remove(so.index)
            else {
                val live = SmartObjects.canvasToArgb(Renderer(child.psd, Timeline.docTime(child.psd), child.tree(),
                    fxCache = fxCache).render())
                val style = parent.style(so)
                // The child is rendered at its own canvas size, and STRETCH maps that render onto
                // the smart object's placement.
                parent.replaced[so.index] = SmartObjects.replace(parent.psd, so, live, Fit.STRETCH,
                    parent.dec, style.interp, style.dx, style.dy)
            }
        }
    }

    /** 只试算换字后的缩放比例和是否溢出，不改动文档 */
    fun fitCheck(r: LayerRef, text: String, rp: AndroidTextReplacer): Pair<Double, Boolean> {
        val d = docOf(r)
        // The same call replace uses, but its result is not stored.
        val fit = rp.replaceFit(d.dec, r.layer, text, d.psd.width, d.psd.height)
        return fit.scale to fit.overflow
    }

    fun replace(r: LayerRef, text: String, rp: AndroidTextReplacer) {
        val d = docOf(r)
        val fit = rp.replaceFit(d.dec, r.layer, text, d.psd.width, d.psd.height)
        // The layer and its text are stored under the owning doc, and propagate refreshes every
        // enclosing smart object.
        d.replaced[r.layer.index] = fit.layer; d.texts[r.layer.index] = text
        propagate(r.path)
        // Example: a scale of 0.734 gives 73%.
        val pct = (fit.scale * 100).roundToInt()
        note = when {
            fit.overflow -> "文字太长，缩到 $pct% 仍超出画布，建议删减或换行"
            fit.scale < 1 -> "文字超出画布，已自动缩小到 $pct%"
            else -> null
        }
    }

    /**
     * 替换智能对象图层的图片。[img] 为空时用之前换过的图按新的 [fit] 重摆，没换过则什么也不做。
     * 智能对象内部已有的改动会被清掉。
     */
    fun replaceImage(r: LayerRef, img: ArgbImage?, fit: Fit) {
        val d = docOf(r)
        // Falls back to the stored original image, so changing only the fit rearranges that image
        // again.
        val src = img ?: d.images[r.layer.index] ?: return
        d.children[r.layer.index]?.let {
            if (it.replaced.isNotEmpty()) { it.clearEdits(); note = "已清掉这个智能对象里面的改动" }
        }
        val style = d.style(r.layer)
        d.replaced[r.layer.index] = SmartObjects.replace(d.psd, r.layer, src, fit, d.dec, style.interp, style.dx, style.dy)
        // Keeps the image given here, not the fitted result, so later refits start from the
        // source.
        d.images[r.layer.index] = src   // 留着原图，换缩放模式时重摆
        d.fits[r.layer.index] = fit
        propagate(r.path)
    }

    /** 还原成原图 */
    fun restoreImage(r: LayerRef) {
        val d = docOf(r)
        d.replaced.remove(r.layer.index)
        d.images.remove(r.layer.index)
        d.fits.remove(r.layer.index)
        // Clearing the child doc's edits and then propagating removes the outer replacement as
        // well.
        d.children[r.layer.index]?.clearEdits()   // 连带内部换字一起还原
        propagate(r.path)
    }

    // ── 图层面板：显隐、位移作用在渲染树上，保存时一并写进 PSD ──

    val edits = LayerEdits(psd, root.dec)

    /**
     * Visibility and offset edits are applied to the doc tree that already carries text and image
     * replacements.
     */
    fun editedTree() = edits.apply(root.tree())

    /** 图层列表：每层子节点逆序展开，组本身也占一行 */
    val layerRows: List<LayerRow> by lazy {
        // Built once from the parsed file's tree, so the rows do not follow edits.
        ArrayList<LayerRow>().also { out ->
            fun add(g: GroupNode, depth: Int) {
                // Children are listed in reverse, so later children come first, and a group's row
                // comes before its members at depth + 1.
                for (n in g.children.asReversed()) when (n) {
                    is GroupNode -> { n.layer?.let { out.add(LayerRow(it, depth, true)) }; add(n, depth + 1) }
                    is LayerNode -> out.add(LayerRow(n.layer, depth, false))
                }
            }
            add(psd.root, 0)
        }
    }

    /** 图层面板的一行 */
    class LayerRow(val layer: Layer, val depth: Int, val isGroup: Boolean)

    fun isVisible(l: Layer): Boolean = edits.isVisible(l)

    fun setVisible(l: Layer, v: Boolean) { edits.setVisible(l, v) }

    fun offsetOf(l: Layer): IntArray? = edits.offsets[l.index]

    /**
     * Offsets are kept in LayerEdits by layer index.
     */
    fun move(l: Layer, dx: Int, dy: Int) { edits.move(l.index, dx, dy) }

    // ── 撤销/重做：栈里存的是改之前的快照，最多 30 步 ──

    private class State(val doc: PsdDoc.Snap, val layers: Pair<Map<Int, Boolean>, Map<Int, IntArray>>)

    /**
     * A snapshot holds both the doc tree and the panel edits, so one undo step reverts both kinds
     * of change.
     */
    private fun state() = State(root.snap(), edits.snapshot())
    private fun restore(s: State) { root.restore(s.doc); edits.restore(s.layers) }

    private val undoStack = ArrayDeque<State>()
    private val redoStack = ArrayDeque<State>()
    val canUndo get() = undoStack.isNotEmpty()
    val canRedo get() = redoStack.isNotEmpty()

    /**
     * Call before a change; the 31st entry drops the oldest, and any new change empties the redo
     * stack.
     */
    fun checkpoint(){
        undoStack.addLast(state())
        if (undoStack.size > 30) undoStack.removeFirst()
        redoStack.clear()
    }
    /**
     * The returned value is opaque, and reset accepts only values made by mark, since it casts
     * them back.
     */
    fun mark(): Any = state()
    fun reset(m: Any) = restore(m as State)
    /**
     * Restores the state saved by the last checkpoint and discards that entry without adding it to
     * the redo stack.
     */
    fun rollback(){ undoStack.removeLastOrNull()?.let(::restore) }

    /**
     * The current state is pushed onto the redo stack before the older snapshot is restored, so
     * redo can return to it.
     */
    fun undo(): Boolean {
        val s = undoStack.removeLastOrNull() ?: return false
        redoStack.addLast(state()); restore(s)
        return true
    }
    fun redo(): Boolean {
        val s = redoStack.removeLastOrNull() ?: return false
        undoStack.addLast(state()); restore(s)
        return true
    }

    // ── 动画：帧动画或时间轴 ──

    private val frameAnim by lazy { Animator(psd).frameCount() }

    val animTitle: String?
        get() = when {
            // Frame animation is checked first, and only a positive timeline duration gives a
            // title.
            frameAnim > 1 -> "帧动画 $frameAnim 帧"
            psd.timelineInfo != null && (Timeline.duration(psd) ?: 0.0) > 0 ->
                "时间轴 %.1f 秒".format(Timeline.duration(psd))
            else -> null
        }

    class Anim(
        val title: String,
        val count: Int,
        val loop: Int,
        /** 该帧持续的厘秒数 */
        val delayCs: (Int) -> Int,
        val render: (Int) -> Canvas,
    )

    /**
     * 帧动画逐帧（帧时长不足 2 厘秒按 10 算）；时间轴按不超过 [maxFps] 的帧率抽帧，最多 900 帧；都不是返回 null。
     */
    fun anim(maxFps: Double = 15.0): Anim? {
        /**
         * Edits are applied to each frame through edits::apply, so the animation shows the current
         * changes.
         */
        val an = Animator(psd, root.tree(), edits::apply)
        /**
         * Delays are converted from seconds to centiseconds; e.g. 0.01 s rounds to 1, which is
         * below 2 and becomes 10.
         */
        if (an.frameCount() > 1) return Anim("帧动画", an.frameCount(),
            psd.animation?.loopCount ?: 0, { k -> (an.frameDelay(k) * 100).roundToInt().let { if (it < 2) 10 else it } },
            { k -> an.renderFrame(k) })
        val d = Timeline.duration(psd)
        if (d == null || d <= 0 || !an.hasTimeline()) return null
        val fps = minOf(Timeline.frameRate(psd), maxFps).coerceAtLeast(1.0)
        /**
         * The epsilon keeps an exact product such as 2.0 s × 15 fps at 30 frames instead of
         * letting rounding noise push it to 31.
         */
        val count = ceil(d * fps - 1e-6).toInt().coerceIn(1, 900)
        /**
         * Each delay is the difference of rounded cumulative times, so the delays add up to the
         * total; at 15 fps they run 7, 6, 7 centiseconds, and frame k is rendered at k / fps
         * seconds.
         */
        return Anim("时间轴", count, 0,
            { k -> ((k + 1) * 100 / fps).roundToInt() - (k * 100 / fps).roundToInt() },
            { k -> an.render(k / fps) })
    }

    /** 把编辑（换字换图、显隐、位移）和新的合成图一起写成 PSD */
    @Throws(PsdException::class)
    fun savePsd(): PsdWriter.Result {
        // The composite is rendered from the edited tree, so the saved preview matches what the
        // session shows.
        val img = SmartObjects.canvasToArgb(renderCanvas())
        // Only root-level replacements are passed, which already include nested edits through
        // propagate.
        return PsdWriter.write(psd, root.replaced, edits.visible, edits.leafOffsets(), img)
    }

    /**
     * forceTiles is volatile and lives in the companion, so one setting reaches every session on
     * any thread; EMPTY_THUMB is likewise shared.
     */
    companion object {
        /**
         * NUM_RE's anchored branch has to match the whole text, since ^ and $ apply to the entire
         * input: "No. 12" matches, but "12 apples" does not.
         */
        const val TILE = 512

        /** 强制整张渲染走分块 */
        @Volatile var forceTiles = false

        /** 图层名含二维码/QR 的智能对象 */
        private val QR_RE = Regex("二维码|qr", RegexOption.IGNORE_CASE)

        /** 署名层：名字或原文里有署名、签名、落款、作者、姓名之类 */
        private val SIGN_RE = Regex("署名|签名|落款|作者|姓名|名字|\\bsign", RegexOption.IGNORE_CASE)

        /** 数字层：名字里有数字、编号、序号、号码，或原文只是一串数字（可带 No./#，含全角数字） */
        private val NUM_RE = Regex("""数字|编号|序号|号码|^\s*(no\.?|#|№)?\s*[0-9０-９][0-9０-９.\-]*\s*$""", RegexOption.IGNORE_CASE)

        /** 渲染不出内容的图层用的 1×1 空白缩略图 */
        val EMPTY_THUMB: Bitmap by lazy { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) }
    }
}
