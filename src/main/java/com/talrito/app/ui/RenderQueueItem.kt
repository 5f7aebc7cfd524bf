/*
 * Parses a queued PSD, replaces its 署名-kind text layers with the name and its 数字-kind layers with
 * the numbers, and renders a bitmap at the given side along with the collected notes.
 */
package com.talrito.app.ui

import android.graphics.Bitmap
import com.talrito.app.text.AndroidTextReplacer
import com.talrito.psd.PsdParser

/** 队列里的一份 PSD：换署名层和数字层后渲染一张图，返回图 + 这份的提示（去重后用“；”连起来）。 */
internal suspend fun renderQueueItem(item: QItem, name: String, rep: AndroidTextReplacer,
                                    numbers: List<String>, side: Int): Pair<Bitmap, String> {
    val s = PsdTextSession(PsdParser.parse(item.file.readBytes()), item.name)
    val notes = ArrayList<String>()
    val sig = s.textLayers.filter { s.kindOf(it) == "署名" }
    val num = s.textLayers.filter { s.kindOf(it) == "数字" }
    if (name.isNotEmpty()) {
        if (sig.isEmpty()) notes += "没找到署名层，署名没换"
        for (r in sig) {
            s.replace(r, name, rep)
            // The session's note is cleared after each replace, so every note is collected exactly
            // once.
            s.note?.let { notes += it }; s.note = null
        }
    }
    if (numbers.isNotEmpty()) {
        if (num.isEmpty()) notes += "没找到数字层，数字没换"
        for ((k, r) in num.withIndex()) {
            // 前面的数字层各取一个，最后一个数字层收下剩下的全部（空格连起来）
            val v = if (k < num.lastIndex) numbers.getOrNull(k)
                    else numbers.drop(k).takeIf { it.isNotEmpty() }?.joinToString(" ")
            if (v != null) {
                s.replace(r, v, rep)
                s.note?.let { notes += it }; s.note = null
            }
        }
    }
    if (s.compatWarnings.isNotEmpty()) notes += "${s.compatWarnings.size} 项兼容性提示"
    // The distinct call drops repeated notes coming from several layers.
    return s.renderBitmap(side) to notes.distinct().joinToString("；")
}
