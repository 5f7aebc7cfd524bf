package com.talrito.app.ui

import com.talrito.psd.Layer

// ---------- 图层列表 ----------

/**
 * 图层树里的一个图层引用（可嵌套进组）。
 *
 * [title]/[key] 在构造时就算好。
 */
class LayerRef(val path: List<Layer>, val layer: Layer) {
    /** 从根到自己的索引链，用 "/" 连起来。 */
    val key: String = (path.map { it.index } + layer.index).joinToString("/")

    // 路径上每层的编号和名字，隐藏层额外带标记。
    val title: String = (path + layer).joinToString(" › ") { "#${it.index} ${it.name}" } +
        (if (layer.hidden) "（隐藏）" else "")
}
