/*
 * Builds a TextModel from a text layer's EngineData. It parses the engine data, then reads the
 * editor text, the font names and the normal style and paragraph sheets from the resource
 * dictionary. Each style run and paragraph run lays its own override map over the matching base
 * sheet, and runs are placed end to end from offset 0. Box bounds, orientation, transform and
 * bounding rectangles come from the layer's descriptor and rendered shape data. The cast helpers
 * return null on a type mismatch instead of throwing, so malformed entries fall back to defaults.
 */
package com.talrito.psd

/** EngineData → 文本模型解析。 */

object TextModels {

    // 松散类型的 EngineData 值 → Map/List/Double 安全转换。
    private fun asMap(v: Any?): Map<String, Any?>? = v as? Map<String, Any?>
    private fun asList(v: Any?): List<Any?>? = v as? List<Any?>
    private fun asDouble(v: Any?): Double? = (v as? Number)?.toDouble()

    /** 颜色 Values 四分量（0..1）→ ARGB。 */
    private fun color(v: Any?): Int? {
        val vals = asList(asMap(v)?.get("Values")) ?: return null
        val c = vals.mapNotNull { asDouble(it) }
        if (c.size < 4) return null
        fun c255(x: Double) = (x.coerceIn(0.0, 1.0) * 255 + 0.5).toInt()
        return (c255(c[0]) shl 24) or (c255(c[1]) shl 16) or (c255(c[2]) shl 8) or c255(c[3])
    }

    /** 描述符矩形 {Left Top Rght Btom}（UnitValue 或数值）→ [left, top, right, bottom]。 */
    private fun rect(v: Any?): DoubleArray? {
        val m = asMap(v) ?: return null
        // A UnitValue contributes its value field, and any other non-number counts as missing. The
        // rectangle is null if any of the four keys is missing.
        fun g(k: String): Double? = when (val x = m[k]) { is UnitValue -> x.value; is Number -> x.toDouble(); else -> null }
        val l = g("Left") ?: return null
        val t = g("Top ") ?: return null   // 4 字符键末尾带空格
        val r = g("Rght") ?: return null
        val b = g("Btom") ?: return null
        return doubleArrayOf(l, t, r, b)
    }

    /**
     * Returns null when the layer has no engine data, no EngineDict, no Editor, or an Editor Text
     * that is not a string.
     */
    fun parse(t: TextInfo): TextModel? {
        val ed = t.engineData ?: return null
        val root = EngineData.parse(ed)
        val eng = asMap(root["EngineDict"]) ?: return null
        // 优先 ResourceDict，其次 DocumentResources。
        val res = asMap(root["ResourceDict"]) ?: asMap(root["DocumentResources"]) ?: emptyMap()

        val editor = asMap(eng["Editor"]) ?: return null
        val text = editor["Text"] as? String ?: return null

        // Font names are kept by position so that a style's Font index maps straight onto them. A
        // nameless entry becomes an empty string so later indices stay aligned.
        val fontSet = (asList(res["FontSet"]) ?: emptyList()).map {
            (asMap(it)?.get("Name") as? String) ?: ""
        }

        val stylesheets = asList(res["StyleSheetSet"]) ?: emptyList()
        val normalIdx = (asDouble(res["TheNormalStyleSheet"]) ?: 0.0).toInt()
        // If the normal sheet index is out of range, getOrNull makes the base style empty, so
        // every field falls back to its parseStyle default.
        val baseStyle = asMap(asMap(stylesheets.getOrNull(normalIdx))?.get("StyleSheetData")) ?: emptyMap()

        val paraSheets = asList(res["ParagraphSheetSet"]) ?: emptyList()
        val pNormalIdx = (asDouble(res["TheNormalParagraphSheet"]) ?: 0.0).toInt()
        val basePara = asMap(asMap(paraSheets.getOrNull(pNormalIdx))?.get("Properties")) ?: emptyMap()

        // StyleRun
        val styleRuns = ArrayList<StyleRun>()
        // pos is the running start offset, and each run covers [pos, pos+len). Lengths [5,3] give
        // [0,5) and [5,8). A missing or non-numeric length counts as 0, and spans are not checked
        // against the text length.
        var pos = 0
        asMap(eng["StyleRun"])?.let { sr ->
            val runs = asList(sr["RunArray"]) ?: emptyList()
            val lens = asList(sr["RunLengthArray"])?.map { asDouble(it)?.toInt() ?: 0 } ?: emptyList()
            runs.forEachIndexed { i, r ->
                val len = lens.getOrNull(i) ?: 0
                val ss = asMap(asMap(asMap(r)?.get("StyleSheet"))?.get("StyleSheetData")) ?: emptyMap()
                styleRuns.add(StyleRun(pos, pos + len, parseStyle(baseStyle, fontSet, ss)))
                pos += len
            }
        }
        // With no runs, one default run covers the whole text.
        if (styleRuns.isEmpty()) styleRuns.add(StyleRun(0, text.length, parseStyle(baseStyle, fontSet, emptyMap())))

        // ParagraphRun
        val paraRuns = ArrayList<ParaRun>()
        // Reset so paragraph runs also start at offset 0.
        pos = 0
        asMap(eng["ParagraphRun"])?.let { pr ->
            val runs = asList(pr["RunArray"]) ?: emptyList()
            val lens = asList(pr["RunLengthArray"])?.map { asDouble(it)?.toInt() ?: 0 } ?: emptyList()
            runs.forEachIndexed { i, r ->
                val len = lens.getOrNull(i) ?: 0
                val ps = asMap(asMap(asMap(r)?.get("ParagraphSheet"))?.get("Properties")) ?: emptyMap()
                paraRuns.add(ParaRun(pos, pos + len, parsePara(basePara, ps)))
                pos += len
            }
        }
        if (paraRuns.isEmpty()) paraRuns.add(ParaRun(0, text.length, parsePara(basePara, emptyMap())))

        val engRendered = asMap(eng["Rendered"])
        val shapesC = asMap(engRendered?.get("Shapes"))
        val firstShape = asMap(asList(shapesC?.get("Children"))?.firstOrNull())
        val cookiePs = asMap(asMap(firstShape?.get("Cookie"))?.get("Photoshop"))
        // ShapeType is read from the first shape's Photoshop cookie first, then from the shape
        // itself, and defaults to 0.
        val shapeType = ((asDouble(cookiePs?.get("ShapeType")) ?: asDouble(firstShape?.get("ShapeType")) ?: 0.0)
            ).toInt()

        val desc = t.textDescriptor
        // Only ShapeType 1 gets box bounds. Cookie BoxBounds are used when they hold exactly four
        // numbers, otherwise the descriptor's bounds rectangle.
        val boxBounds: DoubleArray? = if (shapeType == 1) {
            (asList(cookiePs?.get("BoxBounds"))?.mapNotNull { asDouble(it) }
                ?.takeIf { it.size == 4 }?.toDoubleArray())
                ?: rect(desc["bounds"])
        } else null

        // Any Ornt value starting with Vrtc marks the text as vertical. A missing value means
        // horizontal.
        val vertical = ((desc["Ornt"] as? String) ?: "").startsWith("Vrtc")

        // One trailing carriage return is stripped from the text. The transform is copied, so the
        // model holds its own array. AntiAlias defaults to 4, and the last argument lists each
        // run's font once, in order of first use.
        return TextModel(
            text.removeSuffix("\r"),
            styleRuns,
            paraRuns,
            vertical,
            boxBounds,
            t.transform.copyOf(),
            (asDouble(eng["AntiAlias"]) ?: 4.0).toInt(),
            t.warpStyle,
            rect(desc["boundingBox"]),
            rect(desc["bounds"]),
            styleRuns.map { it.style.font }.distinct()
        )
    }

    private fun parseStyle(base: Map<String, Any?>, fontSet: List<String>, ovr: Map<String, Any?>): TextStyle {
        // An override replaces the base value key by key, with no deep merge of nested maps.
        val s = HashMap<String, Any?>(base); s.putAll(ovr)
        fun num(k: String, def: Double) = asDouble(s[k]) ?: def
        fun bool(k: String, def: Boolean) = (s[k] as? Boolean) ?: def
        val fontIdx = num("Font", 0.0).toInt()
        // A font index outside fontSet yields an empty name. Fill and stroke colors default to
        // opaque black.
        return TextStyle(
            fontSet.getOrNull(fontIdx) ?: "",
            num("FontSize", 12.0),
            bool("FauxBold", false),
            bool("FauxItalic", false),
            bool("AutoLeading", true),
            num("Leading", 0.0),
            num("HorizontalScale", 1.0),
            num("VerticalScale", 1.0),
            num("Tracking", 0.0),
            bool("AutoKerning", true),
            num("Kerning", 0.0),
            num("BaselineShift", 0.0),
            num("FontCaps", 0.0).toInt(),
            num("FontBaseline", 0.0).toInt(),
            bool("Underline", false),
            bool("Strikethrough", false),
            color(s["FillColor"]) ?: 0xFF000000.toInt(),
            color(s["StrokeColor"]) ?: 0xFF000000.toInt(),
            bool("FillFlag", true),
            bool("StrokeFlag", false),
            num("OutlineWidth", 1.0)
        )
    }

    private fun parsePara(base: Map<String, Any?>, ovr: Map<String, Any?>): ParaStyle {
        // Merged the same way as styles, and AutoLeading here defaults to 1.2.
        val s = HashMap<String, Any?>(base); s.putAll(ovr)
        fun num(k: String, def: Double) = asDouble(s[k]) ?: def
        return ParaStyle(
            num("Justification", 0.0).toInt(),
            num("FirstLineIndent", 0.0),
            num("StartIndent", 0.0),
            num("EndIndent", 0.0),
            num("SpaceBefore", 0.0),
            num("SpaceAfter", 0.0),
            num("AutoLeading", 1.2)
        )
    }
}
