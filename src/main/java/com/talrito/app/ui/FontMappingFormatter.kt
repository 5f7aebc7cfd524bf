/*
 * Shows a font name as is when there is no replacer, no font set, the font exists, or it has no
 * mapping; otherwise as "name→mapped".
 */
package com.talrito.app.ui

import com.talrito.app.text.AndroidFonts
import com.talrito.app.text.AndroidTextReplacer

// 字体名显示：已有该字体或没有映射时原样显示，否则显示“原名→映射字体”
internal class FontMappingFormatter(private val replacer: AndroidTextReplacer?) : (String) -> CharSequence {
    override fun invoke(f: String): CharSequence {
        val r = replacer ?: return f
        val fonts = r.fonts?.takeIf { !it.has(f) } ?: return f
        return fonts.mapped(f)?.let { "$f→$it" } ?: f
    }
}
