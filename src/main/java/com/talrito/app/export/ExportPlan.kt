package com.talrito.app.export

import java.util.Locale
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sqrt

/** 导出前的计算：输出尺寸、内存需求、文件名、文件大小估算与采样网格。 */
object ExportPlan {
    /** 采样块边长（8 的倍数，JPEG 块对齐） */
    private const val BLOCK = 64
    /** 导出时估算进度用的采样块数（见 Exporter.exportToGallery） */
    internal const val ENCODE_BLOCKS = 256

    /** 按长边上限等比缩小（不放大），每边至少 1 像素。 */
    fun outputSize(w: Int, h: Int, size: ExportSize): Pair<Int, Int> {
        val long = max(w, h)
        if (size.maxSide <= 0 || long <= size.maxSide) return w to h
        val k = size.maxSide.toDouble() / long
        return max(1, Math.round(w * k).toInt()) to max(1, Math.round(h * k).toInt())
    }

    /** 导出时源图之外另需的内存：缩放图、JPEG 铺底图（各 4 字节/像素）与编码采样马赛克。 */
    fun extraBytes(w: Int, h: Int, s: ExportSettings): Long {
        val (ow, oh) = outputSize(w, h, s.size)
        val one = ow.toLong() * oh * 4
        var n = min(one, ENCODE_BLOCKS.toLong() * BLOCK * BLOCK * 4)
        if (ow != w || oh != h) n += one
        if (!s.format.alpha) n += one
        return n
    }

    /** 留两成余量给界面与解码器。 */
    fun fits(need: Long, avail: Long): Boolean = need <= avail / 5 * 4

    fun humanBytes(n: Long): String = when {
        n < 1024 -> "$n B"
        n < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", n / 1024.0)
        n < 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", n / (1024.0 * 1024))
        else -> String.format(Locale.US, "%.2f GB", n / (1024.0 * 1024 * 1024))
    }

    fun fileName(baseName: String, stamp: String, format: ExportFormat): String =
        "${baseName}_$stamp.${format.ext}"

    /**
     * 无源图时的粗估：PNG 约 1.5 字节/像素；JPEG 按质量 60→100 取约 0.08→0.6 字节/像素。
     */
    fun estimateFileBytes(w: Int, h: Int, s: ExportSettings): Long {
        val (ow, oh) = outputSize(w, h, s.size)
        val perPx = if (s.format == ExportFormat.PNG) 1.5
        else 0.08 * exp((s.quality.coerceIn(60, 100) - 60) * 0.05)
        return 1024 + (ow.toDouble() * oh * perPx).roundToLong()
    }

    /** 采样网格 (列, 行)：每格一块，块数不超过 [maxBlocks]，行列比随画面。 */
    fun sampleGrid(w: Int, h: Int, maxBlocks: Int = 1024): Pair<Int, Int> {
        var gw = max(1, w / BLOCK)
        var gh = max(1, h / BLOCK)
        if (gw.toLong() * gh > maxBlocks) {
            val k = sqrt(maxBlocks.toDouble() / (gw.toLong() * gh))
            gw = (gw * k).toInt().coerceIn(1, maxBlocks)
            gh = (gh * k).toInt().coerceIn(1, maxBlocks / gw)
        }
        return gw to gh
    }

    /** 采样块 [x, y, w, h]（输出坐标，按行排列），同一尺寸，各居所在格的中央。 */
    fun sampleRects(w: Int, h: Int, maxBlocks: Int = 1024): List<IntArray> {
        val (gw, gh) = sampleGrid(w, h, maxBlocks)
        val cw = w / gw
        val ch = h / gh
        val tw = min(BLOCK, cw)
        val th = min(BLOCK, ch)
        return List(gw * gh) { i ->
            intArrayOf((i % gw) * cw + (cw - tw) / 2, (i / gw) * ch + (ch - th) / 2, tw, th)
        }
    }

    /** 采样字节按面积外推到整图，再加文件头。 */
    fun extrapolate(sampleBytes: Long, sampleArea: Long, headerBytes: Long, fullArea: Long): Long =
        headerBytes + (sampleBytes.toDouble() * fullArea / max(1L, sampleArea)).roundToLong()
}
