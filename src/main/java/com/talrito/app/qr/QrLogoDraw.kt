/*
 * Draws the final QR bitmap with a logo. It renders the plain code first, then uses
 * QrLogo.layout's module coordinates to paint an optional plate and the logo, scaled to keep its
 * proportions and centred, over the middle.
 */
package com.talrito.app.qr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.min

/**
 * 带 logo 的二维码最终渲染。
 * 在 QrEngine.render 出的普通码上，按 QrLogo.layout 的位置叠画：底板 + logo（等比居中）。
 */
object QrLogoDraw {

    /** 按内容编码；有 logo 时走 QrLogo.encodeForLogo */
    fun encode(text: String, logo: Bitmap?): QrMatrix =
        if (logo != null) QrLogo.encodeForLogo(text) else QrEngine.encode(text)

    fun render(q: QrMatrix, s: QrStyle, logo: Bitmap?, ls: LogoStyle, sizePx: Int): Bitmap {
        val out = QrEngine.render(q, s, sizePx)
        // With no logo, the plain render comes back unchanged and layout is never called.
        logo ?: return out

        val b = QrLogo.layout(q, ls)
        val total = q.size + s.margin * 2
        // m is pixels per module, including the margin on both sides. For example, size 25 with
        // margin 2 at 1024 px gives 1024 / 29 ≈ 35.3.
        val m = sizePx.toFloat() / total
        val off = s.margin * m

        val c = Canvas(out)
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        // 底板
        val pl = (off + b.plateL * m).toFloat()
        // The plate is a square, and plateL serves as both the left and top offset.
        val ps = (b.plateSide * m).toFloat()
        val plate = RectF(pl, pl, pl + ps, pl + ps)
        p.color = ls.plateColor
        p.style = Paint.Style.FILL
        when (ls.plate) {
            LogoPlate.NONE -> {}
            LogoPlate.CIRCLE -> c.drawOval(plate, p)
            // The corner radius is 22% of the plate side.
            LogoPlate.ROUNDED -> c.drawRoundRect(plate, ps * 0.22f, ps * 0.22f, p)
        }

        // logo 等比居中
        val ll = (off + b.logoL * m).toFloat()
        val lsz = (b.logoSide * m).toFloat()
        // The smaller ratio makes the logo fit inside the square. A 400x300 logo in a 200 px box
        // gets k = 0.5 and is drawn at 200x150.
        val k = min(lsz / logo.width, lsz / logo.height)
        val w = logo.width * k
        val h = logo.height * k
        val cx = ll + lsz / 2f
        val cy = ll + lsz / 2f
        p.color = Color.BLACK // 占位，drawBitmap 用位图色
        c.drawBitmap(logo, null, RectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f), p)

        return out
    }
}
