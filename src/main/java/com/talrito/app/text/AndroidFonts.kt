package com.talrito.app.text

import android.graphics.Typeface
import androidx.compose.ui.text.font.FontFamily
import com.talrito.psd.FontNames
import java.io.File

/**
 * 字体目录里的字体文件（ttf/otf/ttc）按字体名建索引。
 * 找不到的字体先看用户的映射 [aliases]，再退回系统默认字体。
 */
class AndroidFonts(dirs: List<File>) {
    private class Entry(val file: File, val face: FontNames.Face)

    /** 规范化后的字体名 → 字体；同名时先出现的（前面的目录）优先 */
    private val index = HashMap<String, Entry>()
    private val faces = ArrayList<Entry>()
    /** 已载入的字体（按字体缓存，映射改了也照样对） */
    private val typefaces = HashMap<Entry, Typeface?>()

    /** 用户的字体映射：PSD 里的字体名 → 替代字体名（loadFontMap 读出来的） */
    val aliases = HashMap<String, String>()

    /** 识别出的字体文件数 */
    var files = 0
        private set

    init {
        for (d in dirs) for (f in d.listFiles().orEmpty().sortedBy { it.name }) {
            if (f.extension.lowercase() !in setOf("ttf", "otf", "ttc")) continue
            // 读不出名字表的文件跳过
            val fs = runCatching { FontNames.read(f) }.getOrNull()?.takeIf { it.isNotEmpty() } ?: continue
            files++
            for (face in fs) {
                val e = Entry(f, face)
                faces += e
                for (n in face.names + face.psName) index.putIfAbsent(key(n), e)
            }
        }
    }

    /** 识别出的字体名数 */
    val size: Int get() = index.size

    /** 可选的替代字体：(别名, 说明)，别名取 PostScript 名，不重复 */
    val available: List<Pair<String, String>>
        get() = faces.distinctBy { it.face.psName }
            .map { it.face.psName to it.face.fullName.ifEmpty { it.file.name } }.sortedBy { it.first.lowercase() }

    /** 设备上有这个字体 */
    fun has(name: String): Boolean = index.containsKey(key(name))

    /** 用户给这个字体设的替代字体，没设为 null */
    fun mapped(name: String): String? = aliases[name]

    /** 字体本身，否则映射的替代字体，否则系统默认字体 */
    fun get(name: String): Typeface {
        val e = index[key(name)] ?: aliases[name]?.let { index[key(it)] } ?: return Typeface.DEFAULT
        return synchronized(typefaces) { typefaces.getOrPut(e) { load(e) } } ?: Typeface.DEFAULT
    }

    /** 给字体映射面板预览用；null 用默认字体 */
    fun familyOf(alias: String?): FontFamily = if (alias == null) FontFamily.Default else FontFamily(get(alias))

    private fun load(e: Entry): Typeface? = runCatching {
        Typeface.Builder(e.file).setTtcIndex(e.face.index).build()
    }.getOrNull()

    // 忽略大小写、空格、连字符和下划线
    private fun key(n: String) = n.lowercase().filterNot { it == ' ' || it == '-' || it == '_' }
}
