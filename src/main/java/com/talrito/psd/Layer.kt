/*
 * Holds one parsed image layer: its bounds, channels, blend settings, mask, group-section type,
 * raw blocks keyed by string, and decoded effects, text, smart-object, fill and vector-mask data.
 * Derived getters compute size, hidden state, group start, and whether a mask or effects are
 * active. The adjustment value is built lazily from adjustData on first read, so adjustData must
 * be filled before then; later changes to it are not reflected.
 */
package com.talrito.psd

class Layer(val index: Int) {
    var top = 0
    var left = 0
    var bottom = 0
    var right = 0
    val channels: ArrayList<ChannelInfo> = ArrayList()
    var blendMode: String = "norm"
    var opacity = 255
    var clipping = false
    var flags = 0
    var mask: MaskInfo? = null
    var name = ""
    var fillOpacity = 255
    /** 组分隔类型；NONE 为普通层。 */
    var section: SectionType = SectionType.NONE
    /** 组分隔线的 blend key。 */
    var sectionBlend: String? = null
    var id: Int = -1
    /** shmd 内的块 key。 */
    val shmdKeys: ArrayList<String> = ArrayList()
    /** 块 key → 数据。 */
    val info: LinkedHashMap<String, IntArray> = LinkedHashMap()
    /** 解析期警告。 */
    val parseErrors: ArrayList<String> = ArrayList()

    /** 图层记录内各段的偏移。 */
    var recordOffsets: IntArray = IntArray(0)

    /** 像素覆盖；null 表示未覆盖。 */
    var pixelOverride: LayerPixels? = null

    var effects: Map<String, Any?>? = null

    var text: TextInfo? = null

    var smartObject: SmartObjectInfo? = null

    /** 调整图层原始数据；非空即为调整图层。 */
    val adjustData: LinkedHashMap<String, ByteArray> = LinkedHashMap()

    /** 由 adjustData 惰性构建的调整图层结构化数据。 */
    val adjustment: Adjustment? by lazy { Adjustments.build(adjustData) }

    /** 帧动画状态。 */
    var frameStates: Map<String, Any?>? = null

    /** 时间线。 */
    var timeline: Map<String, Any?>? = null

    /** 矢量蒙版。 */
    var vectorMask: VectorMask? = null

    /** 填充（类型, 描述符）。 */
    var fill: Pair<String, Map<String, Any?>>? = null

    /** 实时填充标志。 */
    var liveFill = false

    /** fill 是否已修改。 */
    var fillDirty = false

    /** 包围盒宽高。 */
    val width: Int get() = right - left
    /**
     * Both sizes are plain differences, so top 10 and bottom 30 give height 20, and swapped edges
     * give a negative size.
     */
    val height: Int get() = bottom - top
    /** 是否隐藏（flags bit1）。 */
    val hidden: Boolean get() = (flags and 2) != 0

    /** 是否为组起点。 */
    val isGroupStart: Boolean get() = section == SectionType.OPEN || section == SectionType.CLOSED
    /** 是否调整图层：adjustData 非空。 */
    val isAdjustment: Boolean get() = adjustData.isNotEmpty()
    /** 是否有启用的图层蒙版，或启用且无填充的矢量蒙版。 */
    val hasMask: Boolean get() {
        // Copied to a local so the mutable property can be smart-cast after the null check.
        val m = mask
        if (m != null && !m.disabled) return true
        val vm = vectorMask
        // A vector mask counts only while no fill is set.
        return vm != null && vm.enabled && fill == null
    }
    /** 是否启用了图层效果：masterFXSwitch 不为 false 且存在 enab 为 true 的效果。 */
    val hasEnabledEffects: Boolean get() {
        val e = effects ?: return false
        // Only an explicit false turns effects off; a missing switch counts as on.
        if (e["masterFXSwitch"] == false) return false
        // Each value may be one descriptor map or a list of them; a descriptor without "present"
        // still counts.
        return e.entries.any { (k, v) ->
            k != "_class" && (v as? List<*> ?: listOf(v)).any { x ->
                x is Map<*, *> && x["enab"] == true && x["present"] != false
            }
        }
    }

    /**
     * Lists and maps get new containers, but their elements and all nested objects are shared with
     * the source.
     */
    fun copy(): Layer {
        val c = Layer(index)
        c.top = top; c.left = left; c.bottom = bottom; c.right = right
        c.channels.addAll(channels)
        c.blendMode = blendMode; c.opacity = opacity; c.clipping = clipping
        c.flags = flags; c.mask = mask; c.name = name; c.fillOpacity = fillOpacity
        c.section = section; c.sectionBlend = sectionBlend; c.id = id
        c.effects = effects; c.text = text; c.smartObject = smartObject
        c.frameStates = frameStates; c.timeline = timeline
        c.shmdKeys.addAll(shmdKeys); c.info.putAll(info)
        c.pixelOverride = pixelOverride; c.adjustData.putAll(adjustData)
        c.vectorMask = vectorMask; c.fill = fill; c.fillDirty = fillDirty; c.liveFill = liveFill
        return c
    }

    override fun toString(): String =
        "Layer#$index '$name' [$left,$top,$right,$bottom] $blendMode op=$opacity"
}
