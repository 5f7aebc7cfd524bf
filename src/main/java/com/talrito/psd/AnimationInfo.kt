/*
 * Reads animation values out of the descriptor map again on every access, using 0 or an empty list
 * when a key is absent or has another type.
 */
package com.talrito.psd

/** 动画帧信息。帧列 `FrIn` + 循环次数 `FSts.LCnt`。 */
class AnimationInfo(val descriptor: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    val frames: List<Map<String, Any?>> get() = list(descriptor, "FrIn")?.mapNotNull { it as? Map<String, Any?> } ?: emptyList()
    /**
     * Delays and ids follow the order of frames, so the same index refers to the same frame.
     */
    val delays: List<Int> get() = frames.map { it["FrDl"] as? Int ?: 0 }
    val frameIds: List<Int> get() = frames.map { it["FrID"] as? Int ?: 0 }
    val loopCount: Int get() {
        val fsts = (list(descriptor, "FSts")?.firstOrNull()) as? Map<String, Any?>
        return fsts?.get("LCnt") as? Int ?: 0
    }
}
