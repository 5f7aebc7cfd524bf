/*
 * Builds a compatibility report for a parsed PsdFile and checks the bytes of an exported file.
 * fileIssues reports problems that apply to the whole file. diagnose starts from that list and
 * adds one Issue per layer category, looking only at visible layers that are not section END
 * markers; addIssue drops any category with no matching layers. summary caps the layer names
 * shown, both in Issue text and in save messages. verifySaved re-parses the exported bytes and
 * compares the result with the original. hasKey searches parsed effect or state trees, and
 * explainOpenError turns parser messages into explanations.
 */
package com.talrito.psd

/**
 * 兼容性报告：导入时诊断文件里有哪些 app 做不到 / 做得不地道的效果，分级展示给用户，
 * 同时核验导出文件。
 */
object Compat {
    enum class Level(val label: String) { UNSUPPORTED("不支持"), APPROX("近似"), LIMIT("限制") }
    class Issue(val level: Level, val title: String, val impact: String,
                /** 受影响的图层名；空 = 整文件级别问题 */val layers: List<String> = emptyList()) {
        /**
         * Produces text like "[近似] title：impact", adding the affected layer names in parentheses
         * only when the list is non-empty.
         */
        override fun toString(): String =
            "[${level.label}] $title：$impact" + if (layers.isEmpty()) "" else "（${summary(layers)}）"
    }
    class SaveCheck(val ok: Boolean, val message: String)

    /**
     * With 7 names this returns the first five joined by 、 followed by " 等 7 个图层"; with 5 or fewer
     * names there is no suffix.
     */
    private fun summary(names: List<String>): String =
        names.take(5).joinToString("、") + if (names.size > 5) " 等 ${names.size} 个图层" else ""

    /** 不看图层也能报的文件级问题。 */
    fun fileIssues(psd: PsdFile): List<Issue> {
        val out = mutableListOf<Issue>()
        if (psd.isPsb) out.add(Issue(Level.LIMIT, "PSB 大文档",
            "可以打开和导出图片，但暂不支持存回 PSB/PSD"))
        if (!psd.hasRealMergedData) out.add(Issue(Level.LIMIT, "文件没存合成图",
            "无法和 Photoshop 的合成结果对照，只能按本项目渲染"))
        return out
    }

    /** 在 [fileIssues] 基础上按图层报告；某一类没有命中的图层就不报。 */
    fun diagnose(psd: PsdFile): List<Issue> {
        val out = ArrayList(fileIssues(psd))
        // Hidden layers and END markers are filtered out here, so they never appear in any of the
        // issues below.
        val live = psd.layers.filter { !it.hidden && it.section != SectionType.END }

        addIssue(out, Level.UNSUPPORTED, "颜色查找调整图层", "没有效果，画面颜色会和原文件不同",
            live.filter { it.isAdjustment && it.adjustData.keys.any { k -> k in Adjustments.UNSUPPORTED } })
        // The none-check on UNSUPPORTED keys keeps layers already reported by the colour-lookup
        // category out of this one.
        addIssue(out, Level.UNSUPPORTED, "无法解析的调整图层", "没有效果",
            live.filter { it.isAdjustment && it.adjustment == null
                    && it.adjustData.keys.none { k -> k in Adjustments.UNSUPPORTED } })
        addIssue(out, Level.APPROX, "调整图层",
            "按公开资料近似实现，没有对应样本验证，颜色可能有偏差",
            live.filter { it.isAdjustment && it.adjustment != null })
        addIssue(out, Level.UNSUPPORTED, "不支持的混合模式", "按「正常」混合",
            live.filter { !BlendModes.supported(it.sectionBlend ?: it.blendMode) })
        addIssue(out, Level.UNSUPPORTED, "斜面浮雕纹理", "纹理不显示",
            live.filter { it.hasEnabledEffects && Effects.unsupported(it.effects!!).isNotEmpty() })
        addIssue(out, Level.APPROX, "光泽效果的等高线", "忽略等高线曲线，光泽明暗可能不同",
            live.filter { it.hasEnabledEffects && hasKey(it.effects, "ChFX") && hasKey(it.effects?.get("ChFX"), "MpgS") })
        addIssue(out, Level.APPROX, "智能对象变形预设",
            "弧形/旗帜等预设按移植算法近似，边缘可能差 1–2 像素",
            live.filter { val so = it.smartObject ?: return@filter false
                SmartObjects.hasWarp(so) && so.warp?.get("warpStyle") as? String !in
                    setOf("warpCustom", "warpShellUpper", "warpShellLower") })
        addIssue(out, Level.UNSUPPORTED, "帧动画样式参考点偏移（FXRf）", "各帧图案/渐变叠加的对齐位置可能不对",
            live.filter { hasKey(it.frameStates, "FXRf") })
        addIssue(out, Level.APPROX, "文字层（改字后）", "改过的文字由本机字体引擎重新排版，字距和换行可能与 Photoshop 有细微差异；没改的文字用文件里的像素", live.filter { it.text != null })
        return out
    }

    private fun addIssue(out: ArrayList<Issue>, level: Level, title: String,
                         impact: String, ls: List<Layer>) {
        if (ls.isEmpty()) return
        // A blank name becomes "#index". distinct merges repeated names, so two layers that share
        // a name appear once.
        val names = ls.map { it.name.ifBlank { "#${it.index}" } }.distinct()
        out.add(Issue(level, title, impact, names))
    }

    /**
     * 核验导出字节：能否被本项目重新解析、尺寸/图层数是否一致，并统计文字层可编辑、
     * 智能对象保留的情况和被存成像素图层的图层名。[orig] 是原文件。
     */
    fun verifySaved(orig: PsdFile, bytes: ByteArray, rasterized: List<Layer>): SaveCheck {
        // Any Throwable from parsing, not only exceptions, ends the check with ok = false.
        val re = try {
            PsdParser.parse(bytes)
        } catch (e: Throwable) {
            return SaveCheck(false, "存出的文件复查时无法重新打开（${e.message}），已取消写入")
        }
        // Only a size or layer-count mismatch fails the check; the text and smart-object counts
        // below are reported but never cause a failure.
        if (re.width != orig.width || re.height != orig.height || re.layers.size != orig.layers.size) {
            return SaveCheck(false,
                "存出的文件复查不一致（尺寸 ${re.width}×${re.height}/${orig.width}×${orig.height}，" +
                "图层 ${re.layers.size}/${orig.layers.size}），已取消写入")
        }
        val origText = orig.layers.count { it.text != null }
        val reText = re.layers.count { it.text != null }
        val origSo = orig.layers.count { it.smartObject != null }
        val reSo = re.layers.count { it.smartObject != null }
        val sb = StringBuilder("已复查：可重新打开，图层 ${re.layers.size} 个全部保留")
        // With 3 text layers originally and 2 after re-parsing, this appends "2/3"; the part is
        // omitted when the original file has none.
        if (origText > 0) sb.append("，文字层仍可编辑 $reText/$origText")
        if (origSo > 0) sb.append("，智能对象保留 $reSo/$origSo")
        if (rasterized.isNotEmpty())
            sb.append("；存成普通像素图层：" + summary(rasterized.map { it.name }))
        sb.append("。尚未在 Photoshop 里验证。")
        return SaveCheck(true, sb.toString())
    }

    /** 递归判断 key 是否出现在解析后的效果/动画状态树里。 */
    fun hasKey(d: Any?, key: String, depth: Int = 0): Boolean {
        // Stops at nesting deeper than 12 and returns false, which bounds the recursion on very
        // deep trees.
        if (depth > 12) return false
        return when (d) {
            is Map<*, *> -> d.containsKey(key) || d.values.any { hasKey(it, key, depth + 1) }
            is List<*> -> d.any { hasKey(it, key, depth + 1) }
            else -> false
        }
    }

    /** 把解析失败的异常转成用户看得懂的说明。 */
    fun explainOpenError(msg: String?): String = when {
        // Branches are tested in order, and the first matching substring decides the message.
        msg == null -> "文件无法解析"
        msg.contains("not a PSD") -> "这不是 PSD/PSB 文件（文件头不对）"
        msg.contains("unsupported version") -> "不认识的 PSD 版本"
        msg.contains("only 8-bit") -> {
            // Takes the digits that follow "got "; if there is no match, the bit count in the
            // message is left empty.
            val bits = Regex("got (\\d+)").find(msg)?.groupValues?.get(1)
            "只支持 8 位/通道的文件，这个是 ${bits ?: ""} 位；请在 Photoshop 里转成 8 位后再试"
        }
        msg.contains("only RGB") -> "只支持 RGB 和灰度文件（CMYK、Lab、索引色等暂不支持）；请先转成 RGB"
        else -> "文件可能已损坏或有暂不支持的结构（$msg）"
    }
}
