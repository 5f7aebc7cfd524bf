/*
 * Holds one PSD's edits in maps keyed by layer index, plus nested docs for smart objects opened
 * through inner. Linked files and the renderer are built once on first use and shared by style and
 * inner, which cache results per layer. snap copies the edit maps recursively, and restore and
 * clearEdits walk every child doc.
 */
package com.talrito.app.ui

import android.graphics.BitmapFactory
import com.talrito.psd.ArgbImage
import com.talrito.psd.Fit
import com.talrito.psd.GroupNode
import com.talrito.psd.Layer
import com.talrito.psd.LinkedFile
import com.talrito.psd.PsdFile
import com.talrito.psd.Renderer
import com.talrito.psd.SmartObjects
import com.talrito.psd.SoStyle

/** 一份 PSD 的编辑状态: 替换的图层/文本/图片/适配方式, 以及智能对象的内嵌文档;
 *  可拍快照 (snap) 并整份恢复 (restore)。 */
internal class PsdDoc(val psd: PsdFile) {
    /** PSD 里的链接文件——一次算,给 style/inner 共用 */
    private val files: List<LinkedFile> by lazy { SmartObjects.linkedFiles(psd) }

    /** 渲染器:首次用到才构造 */
    val dec: Renderer by lazy { Renderer(psd) }
    /**
     * All edit maps are keyed by layer index; tree() reads only replaced.
     */
    val replaced = HashMap<Int, Layer>()
    val texts = HashMap<Int, String>()
    val images = HashMap<Int, ArgbImage>()
    val fits = HashMap<Int, Fit>()
    val children = HashMap<Int, PsdDoc>()          // key = layer.index

    private val noInner = HashSet<Int>()           // 已试过没 inner 的,免重复解析
    private val styles = HashMap<Int, SoStyle>()   // 按图层缓存的智能对象样式

    /**
     * The result is cached even when decoding fails or there is no linked data, so the default
     * SoStyle sticks; an exception from pickStyle escapes and caches nothing.
     */
    fun style(l: Layer): SoStyle = styles.getOrPut(l.index) {
        val src = runCatching {
            val lf = SmartObjects.linkedFileOf(psd, l, files)
            val data = lf?.data
            if (data != null) {
                // PSD 源用 decodeByteArray 解不出来,要单独渲染
                if (SmartObjects.isPsd(data)) SmartObjects.renderEmbeddedPsd(data)
                else BitmapFactory.decodeByteArray(data, 0, data.size)?.let(::bitmapToArgb)
            } else null
        }.getOrNull()
        if (src == null) SoStyle() else SmartObjects.pickStyle(psd, l, src, dec)
    }

    /**
     * A null from innerPsd, or any exception it throws, is recorded in noInner, so later calls
     * return null without parsing again.
     */
    fun inner(l: Layer): PsdDoc? {
        children[l.index]?.let { return it }
        if (l.index in noInner) return null
        val p = runCatching { SmartObjects.innerPsd(psd, l, files) }.getOrNull()
        if (p == null) { noInner.add(l.index); return null }
        return PsdDoc(p).also { children[l.index] = it }
    }

    fun tree(): GroupNode = SmartObjects.replaceInTree(psd.root, replaced)

    fun clearEdits() {
        replaced.clear(); texts.clear(); images.clear(); fits.clear()
        children.values.forEach { it.clearEdits() }
    }

    /** 当前编辑状态的快照(浅拷贝 map,递归含 inner) */
    fun snap(): Snap = Snap(
        HashMap(replaced), HashMap(texts), HashMap(images), HashMap(fits),
        children.mapValues { it.value.snap() }
    )

    /** 恢复到某次快照的状态 */
    fun restore(s: Snap) {
        replaced.clear(); replaced.putAll(s.replaced)
        texts.clear(); texts.putAll(s.texts)
        images.clear(); images.putAll(s.images)
        fits.clear(); fits.putAll(s.fits)
        // Child docs absent from the snapshot are emptied but stay in children, so the cached
        // inner doc survives.
        children.forEach { (k, c) -> val cs = s.children[k]; if (cs != null) c.restore(cs) else c.clearEdits() }
    }

    /**
     * The copied maps hold the same Layer and ArgbImage objects as the live state.
     */
    class Snap(
        val replaced: Map<Int, Layer>,
        val texts: Map<Int, String>,
        val images: Map<Int, ArgbImage>,
        val fits: Map<Int, Fit>,
        val children: Map<Int, Snap>
    )
}
