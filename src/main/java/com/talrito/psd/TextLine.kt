/*
 * Holds one laid-out line's glyphs, baseline, left edge and width.
 */
package com.talrito.psd

class TextLine(val glyphs: List<PlacedGlyph>, val baseline: Double, val left: Double, val width: Double)
