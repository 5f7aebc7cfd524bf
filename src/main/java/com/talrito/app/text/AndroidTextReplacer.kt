package com.talrito.app.text

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import com.talrito.psd.Layer
import com.talrito.psd.LayerPixels
import com.talrito.psd.Renderer
import com.talrito.psd.TextLayoutResult
import com.talrito.psd.TextOps
import com.talrito.psd.TextRaster
import com.talrito.psd.TextShaper
import java.io.File
import kotlin.math.ceil
import kotlin.math.floor

/**
 * 用 Android 的 Paint/Canvas 给引擎量字（TextShaper）和画字（TextRaster），按字体目录里的字体换字。
 */
class AndroidTextReplacer(fontDirs: List<File>) : TextShaper, TextRaster {
    val fonts = AndroidFonts(fontDirs)

    /** 换字并按画布缩放：超出画布时缩小，缩到最小仍超出时 overflow */
    fun replaceFit(dec: Renderer, layer: Layer, text: String, docW: Int, docH: Int): TextOps.FitResult =
        TextOps.replaceFit(dec, layer, text, this, this, docW, docH)

    // 线性、亚像素：量出的宽度是小数，不按像素取整
    private fun paint(font: String, size: Double) =
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG or Paint.LINEAR_TEXT_FLAG).apply {
            typeface = fonts.get(font); textSize = size.toFloat()
        }

    override fun advances(font: String, size: Double, s: String, kerning: Boolean): DoubleArray {
        val p = paint(font, size)
        if (!kerning) p.fontFeatureSettings = "'kern' 0"
        // 每个 UTF-16 字符一项；代理对的后半为 0
        val w = FloatArray(s.length)
        p.getTextWidths(s, w)
        return DoubleArray(s.length) { w[it].toDouble() }
    }

    override fun ascent(font: String, size: Double): Double = -paint(font, size).fontMetrics.ascent.toDouble()

    override fun descent(font: String, size: Double): Double = paint(font, size).fontMetrics.descent.toDouble()

    /** 按模型的变换把排好的字形画进新图层（边界取墨迹可能到达的范围），像素放在 pixelOverride */
    override fun render(l: Layer, r: TextLayoutResult): Layer {
        val m = r.model
        val t = m.transform
        // [sx, ry, rx, sy, tx, ty] → Android 的 3×3 矩阵
        val mx = Matrix().apply {
            setValues(floatArrayOf(t[0].toFloat(), t[2].toFloat(), t[4].toFloat(),
                t[1].toFloat(), t[3].toFloat(), t[5].toFloat(), 0f, 0f, 1f))
        }
        val glyphs = r.glyphs.filter { it.text.isNotBlank() && it.style.fillFlag }
        val paints = glyphs.map { g ->
            val st = g.style
            paint(st.font, g.drawSize).apply {
                color = st.fill
                isAntiAlias = m.antiAlias != 0
                isFakeBoldText = st.fauxBold
                textSkewX = if (st.fauxItalic) -0.25f else 0f
                textScaleX = st.hScale.toFloat()
            }
        }
        // 文字坐标下每个字形的框（留出斜体、粗体的余量），变换到文档坐标后求并
        val all = RectF(); val b = RectF()
        for ((k, g) in glyphs.withIndex()) {
            val fm = paints[k].fontMetrics
            val pad = (g.drawSize * 0.3).toFloat() + 2f
            val vs = g.style.vScale.toFloat()
            val x = g.x.toFloat(); val y = g.y.toFloat(); val adv = g.advance.toFloat()
            if (g.rotated) b.set(x - fm.bottom * vs - pad, y - pad, x - fm.top * vs + pad, y + adv + pad)
            else b.set(x - pad, y + fm.top * vs - pad, x + adv + pad, y + fm.bottom * vs + pad)
            mx.mapRect(b)
            all.union(b)
        }
        val out = l.copy()
        val left = floor(all.left).toInt(); val top = floor(all.top).toInt()
        val w = if (glyphs.isEmpty()) 0 else ceil(all.right).toInt() - left
        val h = if (glyphs.isEmpty()) 0 else ceil(all.bottom).toInt() - top
        out.left = left; out.top = top; out.right = left + w; out.bottom = top + h
        if (w <= 0 || h <= 0) {
            out.right = left; out.bottom = top
            out.pixelOverride = LayerPixels(out, ByteArray(0), ByteArray(0), ByteArray(0), ByteArray(0), null)
            return out
        }
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.translate(-left.toFloat(), -top.toFloat())
        c.concat(mx)
        for ((k, g) in glyphs.withIndex()) {
            val x = g.x.toFloat(); val y = g.y.toFloat()
            c.save()
            // 竖排里要转的字（括号、拉丁字母等）顺时针转 90°
            if (g.rotated) c.rotate(90f, x, y)
            c.scale(1f, g.style.vScale.toFloat(), x, y)
            c.drawText(g.text, x, y, paints[k])
            c.restore()
        }
        // getPixels 给的是非预乘 ARGB，正合 LayerPixels 的直通 alpha
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        bmp.recycle()
        val ra = ByteArray(px.size); val ga = ByteArray(px.size); val ba = ByteArray(px.size); val aa = ByteArray(px.size)
        for (i in px.indices) {
            val p = px[i]
            aa[i] = (p ushr 24).toByte(); ra[i] = (p shr 16).toByte(); ga[i] = (p shr 8).toByte(); ba[i] = p.toByte()
        }
        out.pixelOverride = LayerPixels(out, ra, ga, ba, aa, null)
        return out
    }
}
