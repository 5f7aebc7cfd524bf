/*
 * Keeps the raw file bytes together with header fields, the resource and global-info offset
 * tables, the flat layer list, the group tree and the timeline data. All of these fields are
 * filled in after construction.
 */
package com.talrito.psd

/** Holds everything parsed from a PSD file. */
class PsdFile(val data: ByteArray) {
    var version: Int = 1
    /**
     * Only version 2 counts as PSB; any other value reads as false.
     */
    val isPsb get() = version == 2
    var channels: Int = 0
    var height: Int = 0
    var width: Int = 0
    var depth: Int = 8
    var colorMode: Int = 3

    val resources = HashMap<Int, IntArray>()
    val layers = ArrayList<Layer>()
    val globalInfo = LinkedHashMap<String, IntArray>() // key -> {offset, length}

    /**
     * A value of -1 marks an offset that has not been located yet.
     */
    var imageDataOffset: Int = -1
    var lmAt: Int = -1
    var liEnd: Int = -1
    var lmEnd: Int = -1          // layer+mask info 段结束偏移
    /** 是否有真实合成 ImageData。 */
    var hasRealMergedData = true
    var globalAngle = 120.0
    var globalAltitude = 30.0

    var root: GroupNode = GroupNode(null, arrayListOf())

    /** 时间轴/动画信息。 */
    var animation: AnimationInfo? = null
    var layerCountRaw: Int = 0
    /** 时间轴轨道信息（原始解析结果）。 */
    var timelineInfo: Map<String, Any?>? = null

}
