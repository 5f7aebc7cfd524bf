/*
 * Holds one paragraph's justification code, indents, spacing and auto-leading values.
 */
package com.talrito.psd

data class ParaStyle(
    val justification: Int,
    val firstLineIndent: Double,
    val startIndent: Double,
    val endIndent: Double,
    val spaceBefore: Double,
    val spaceAfter: Double,
    val autoLeading: Double
)
