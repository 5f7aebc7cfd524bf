package com.talrito.psd

/** PSD 全局 Patt 资源里的位图填充图案。 */
class Pattern(
        val id: String,
        val name: String,
        val w: Int,
        val h: Int,
        val rgb: FloatArray,
        val alpha: FloatArray
)
