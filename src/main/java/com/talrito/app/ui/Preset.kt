package com.talrito.app.ui

/** 批处理预设 */
internal class Preset(
    val name: String, val text: String, val kind: BatchKind, val size: Int,
)
