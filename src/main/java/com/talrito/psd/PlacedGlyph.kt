/*
 * Records one positioned glyph with its index, text, origin, advance, style and draw size.
 */
package com.talrito.psd

class PlacedGlyph(
    val index: Int,
    val text: String,
    val x: Double,
    val y: Double,
    val advance: Double,
    val style: TextStyle,
    val drawSize: Double,
    val rotated: Boolean = false
)
