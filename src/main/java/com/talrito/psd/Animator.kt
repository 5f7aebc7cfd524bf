/*
 * Builds a layer tree for a point in time or for a frame index, then renders it with a new
 * Renderer after passing it through post. For timeline playback, each layer that has a timeline
 * can get its opacity overridden and a transform applied relative to the document time t0. For
 * frame animation, a layer's state is accumulated from frame 0 up to frame k and compared against
 * the active frame's state. Only the differences are folded into a copy. Both paths mirror base's
 * structure and reuse any layer instance they leave unchanged.
 */
package com.talrito.psd

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 动画回放：
 *   · Timeline 动画 → 按时间 t 覆盖图层不透明度并叠加相对 t0 的变换
 *   · 逐帧动画 → 按"第 k 帧各图层状态"整帧渲染
 */
class Animator(
    private val psd: PsdFile,
    /** 基准图层树 */
    private val base: GroupNode = psd.root,
    /** 渲染前对图层树的后处理 */
    private val post: (GroupNode) -> GroupNode = { it },
) {
    // Defaults to 0.0 when the document has no time. frameRoot returns base itself whenever t is
    // within 1e-9 of this value.
    private val t0: Double = Timeline.docTime(psd) ?: 0.0
    // This time-less Renderer is used only as the decoder argument that applyTransform passes to
    // LayerEdits.transform.
    private val decoder = Renderer(psd)
    private val anim: AnimationInfo? = psd.animation

    /** 帧 id 列表（FSts 首项的 FsFr；缺省取 anim.frameIds） */
    val frameIds: List<Int> = ((anim?.descriptor?.let { list(it, "FSts") }?.firstOrNull() as? Map<*, *>)
        ?.get("FsFr") as? List<*>)?.mapNotNull { it as? Int }
        ?: anim?.frameIds
        ?: emptyList()
    // Index into frameIds that serves as the reference state for offsets, blend, fill and effects.
    // frameLayer ignores it when it falls outside 0 until frameIds.size.
    private val activeFrame: Int =
        ((anim?.descriptor?.let { list(it, "FSts") }?.firstOrNull() as? Map<*, *>)
            ?.get("AFrm") as? Int) ?: 0

    fun hasTimeline(): Boolean = psd.timelineInfo != null

    /** 该时间点的图层树（t0 时直接返回 base） */
    fun frameRoot(t: Double): GroupNode = if (abs(t - t0) < 1e-9) base else mapGroup(base, t)

    /** 该时间点渲染 */
    fun render(t: Double): Canvas = Renderer(psd, t, post(frameRoot(t))).render()

    // Builds a new GroupNode with a fresh children list, and maps the group's own layer as well,
    // so the returned tree never shares GroupNodes with base.
    private fun mapGroup(g: GroupNode, t: Double): GroupNode =
        GroupNode(g.layer?.let { mapLayer(it, t) }, g.children.map { mapNode(it, t) }.toMutableList())

    private fun mapNode(n: Node, t: Double): Node = when (n) {
        is LayerNode -> LayerNode(mapLayer(n.layer, t))
        is GroupNode -> mapGroup(n, t)
    }

    // Returns the original instance when there is no timeline or nothing changes, so only altered
    // layers are copied.
    private fun mapLayer(l: Layer, t: Double): Layer {
        if (l.timeline == null) return l
        val op = Timeline.opacity(l, t)
        val delta = deltaTransform(l, t)
        if (op == null && delta == null) return l
        val c = l.copy()
        // The opacity is truncated rather than rounded, so 127.9 becomes 127.
        op?.let { c.opacity = it.toInt() }
        delta?.let { d -> applyTransform(c, l, d) }
        return c
    }

    /**
     * 图层在 t 时刻相对 t0 的 Δ 变换：Δ = M(t)·M(t0)⁻¹。
     * Δ 近似单位阵时返回 null。
     */
    private fun deltaTransform(l: Layer, t: Double): DoubleArray? {
        // There is no delta when either end lacks a transform or M(t0) cannot be inverted.
        val m1 = Timeline.transform(l, t) ?: return null
        val m0 = Timeline.transform(l, t0) ?: return null
        val i0 = Timeline.inv(m0) ?: return null
        val d = Timeline.mul(m1, i0)
        // The linear part must match identity within 1e-9, while the translation d[4], d[5] only
        // needs to be within 1e-6. So a shift of 0.0000005 px counts as no change.
        if (abs(d[0] - 1) < 1e-9 && abs(d[1]) < 1e-9 && abs(d[2]) < 1e-9 &&
            abs(d[3] - 1) < 1e-9 && abs(d[4]) < 1e-6 && abs(d[5]) < 1e-6) return null
        return d
    }

    /** 把变换 Δ 应用到副本 c（委托 LayerEdits） */
    private fun applyTransform(c: Layer, l: Layer, d: DoubleArray) =
        LayerEdits.transform(decoder, c, l, d)

    // ════════════════════════════════════════════════
    //   逐帧动画
    //
    //   按"第 k 帧各图层状态"渲染该帧：显隐、Ofst(Hrzn/Vrtc) 偏移、
    //   不透明度、填充、混合模式与效果。
    // ════════════════════════════════════════════════

    private class FrameState(
        var visible: Boolean, var dx: Double, var dy: Double,
        var opacity: Int, var fill: Int, var blend: String?,
        /** fx 来源条目的下标；-1 = 无 */
        var fxAt: Int = -1, var fx: Map<String, Any?>? = null,
    )

    fun frameCount(): Int = frameIds.size

    /** 第 k 帧显示时长（秒，FrDl 1/100） */
    fun frameDelay(k: Int): Double {
        // frameIds[k] throws if k is outside 0 until frameCount(). FrDl is in hundredths of a
        // second, so 10 gives 0.1 s, and a missing value gives 0.
        val f = anim?.frames?.firstOrNull { it["FrID"] == frameIds[k] }
        return ((f?.get("FrDl") as? Int) ?: 0) / 100.0
    }

    /** 渲染第 k 帧；帧带 FrGA 时以 (FrGA, 全局高度) 作光照 */
    fun renderFrame(k: Int): Canvas {
        val f = anim?.frames?.firstOrNull { it["FrID"] == frameIds[k] }
        // A light pair is passed only when the frame has a numeric FrGA; otherwise light is null.
        val ga = f?.let { num(it, "FrGA") }
        val light = ga?.let { it to psd.globalAltitude }
        // Frames are rendered at time t0, so timeline tracks are evaluated at document time.
        return Renderer(psd, t0, post(frameRootAt(k)), light).render()
    }

    /** 第 k 帧的图层树（未应用 post） */
    fun frameRootAt(k: Int): GroupNode = mapTree(base) { frameLayer(it, k) }

    /** 递归映射树的每个图层（严格按 base 结构镜像） */
    private fun mapTree(g: GroupNode, f: (Layer) -> Layer): GroupNode =
        GroupNode(g.layer?.let(f), g.children.map { ch ->
            when (ch) {
                is LayerNode -> LayerNode(f(ch.layer))
                is GroupNode -> mapTree(ch, f)
            }
        }.toMutableList())

    /** PS 不透明度百分比 → 0–255 */
    private fun pct(v: Double): Int = Math.round(2.55 * v).toInt().coerceIn(0, 255)

    /** 'Md  ' 值 → 内部 blend 键；"passThrough" → "pass"；null = 未识别 */
    private fun blendKey(m: Any?): String? = when {
        m == null -> null
        m == "passThrough" -> "pass"
        // When Effects.mode cannot map the value and returns null, stateAt keeps the previous
        // blend.
        m is String -> Effects.mode(mapOf("Md  " to m))
        else -> null
    }

    /** 图层第 k 帧的状态（null = 无 LaSt 列表）。
     *  从第 0 帧起逐帧取含该帧 ID 的 FrLs 条目并覆盖状态；不在任何条目的帧保持前一状态。 */
    private fun stateAt(l: Layer, k: Int): FrameState? {
        // Entries that are not maps are dropped. A null result makes frameLayer return the layer
        // untouched.
        val set = l.frameStates?.let { list(it, "LaSt") }?.filterIsInstance<Map<String, Any?>>() ?: return null
        // The starting state comes from the layer's stored values, with no blend override.
        val s = FrameState(!l.hidden, 0.0, 0.0, l.opacity, l.fillOpacity, null)
        for (kk in 0..k) {
            val fid = frameIds[kk]
            // Only the first entry listing this frame id counts; later entries that also list it
            // are ignored.
            val ei = set.indexOfFirst { (it["FrLs"] as? List<*>)?.contains(fid) == true }
            if (ei < 0) continue
            (set[ei]["enab"] as? Boolean)?.let { s.visible = it }
            obj(set[ei], "Ofst")?.let {
                // A missing Hrzn or Vrtc keeps the value carried over from the previous frame.
                s.dx = num(it, "Hrzn") ?: s.dx
                s.dy = num(it, "Vrtc") ?: s.dy
            }
            // Opct/fillOpacity(0–100)：blendOptions 优先，其次条目本身
            val bo = obj(set[ei], "blendOptions")
            (bo?.let { num(it, "Opct") } ?: num(set[ei], "Opct"))?.let { s.opacity = pct(it) }
            (bo?.let { num(it, "fillOpacity") } ?: num(set[ei], "fillOpacity"))?.let { s.fill = pct(it) }
            // blend：'Md  ' 键，blendOptions 优先
            (bo?.get("Md  ") ?: set[ei]["Md  "])?.let { blendKey(it)?.let { b -> s.blend = b } }
            // Records which entry supplied the effects, so frameLayer can tell whether frame k and
            // the active frame draw effects from different entries.
            obj(set[ei], "Lefx")?.let { s.fxAt = ei; s.fx = it }
        }
        return s
    }

    /**
     * 单层逐帧：把第 k 帧状态折叠进图层副本。
     * 位移按该帧值减去激活帧值的差量处理。返回修改后的副本；无变化则返回原图层。
     */
    private fun frameLayer(l: Layer, k: Int): Layer {
        val s = stateAt(l, k) ?: return l
        val a = if (activeFrame in 0 until frameIds.size) stateAt(l, activeFrame) else null
        // For example, s.dx = 30 and an active-frame dx of 10 give a shift of 20 px. Without an
        // active state, the absolute offset is used.
        val dx = (s.dx - (a?.dx ?: 0.0)).roundToInt()
        val dy = (s.dy - (a?.dy ?: 0.0)).roundToInt()
        // Effects count as changed only when the source entry differs and the maps differ. Without
        // an active-frame state they never change.
        val fxChanged = a != null && s.fxAt != a.fxAt && s.fx != a.fx
        val curBlend = if (l.sectionBlend != null) l.sectionBlend else l.blendMode
        // 只有组（sectionBlend 非空）才接受 "pass"
        val blend = if (s.blend != null && s.blend != a?.blend && s.blend != curBlend &&
            (l.sectionBlend != null || s.blend != "pass")) s.blend else null
        // Fill is overridden only when it differs from the active frame; otherwise the stored
        // fillOpacity is kept.
        val fill = if (a != null && s.fill != a.fill) s.fill else l.fillOpacity
        // When every compared value matches the stored layer, the same instance is returned and
        // nothing is copied.
        if (s.visible == !l.hidden && dx == 0 && dy == 0 && s.opacity == l.opacity &&
            !fxChanged && blend == null && fill == l.fillOpacity) return l   // 全程不变
        val c = l.copy()
        // flags 位 2 = 隐藏
        c.flags = if (s.visible) c.flags and 2.inv() else c.flags or 2
        c.opacity = s.opacity; c.fillOpacity = fill
        if (blend != null) {
            // A group's section blend takes the new key, and blendMode also takes it unless the
            // key is "pass".
            if (l.sectionBlend != null) c.sectionBlend = blend
            if (blend != "pass") c.blendMode = blend
        }
        if (fxChanged) c.effects = s.fx
        // Applies a translation-only matrix by the rounded pixel delta.
        if (dx != 0 || dy != 0) applyTransform(c, l, doubleArrayOf(1.0, 0.0, 0.0, 1.0, dx.toDouble(), dy.toDouble()))
        return c
    }

    /** 自检：t0 时 timeline 推出的不透明度 vs 图层存储值；返回不一致清单（空=通过） */
    fun selfCheck(): List<String> = psd.layers.mapNotNull { l ->
        val op = Timeline.opacity(l, t0)
        // Differences of up to 1 are tolerated; a larger one is reported with the layer index and
        // both values.
        if (op != null && abs(op - l.opacity) > 1) "#${l.index} opacity track=$op stored=${l.opacity}"
        else null
    }
}
