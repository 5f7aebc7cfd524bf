/*
 * Pairs a model with its lines; glyphs is recomputed on each access.
 */
package com.talrito.psd

/** 版式结果：模型与排好的各行；glyphs 为各行字形按序拼接。 */
class TextLayoutResult(
    val model: TextModel,
    /** 排好的各行 */
    val lines: List<TextLine>) {
    val glyphs: List<PlacedGlyph> get() = lines.flatMap { it.glyphs }
}
