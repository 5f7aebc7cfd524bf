/*
 * Runs the logo QR benchmark from a broadcast on a background coroutine. It also supplies the
 * benchmark's helpers: finding the largest logo share that still decodes, drawing a fallback logo,
 * and writing bitmaps as PNG files.
 */
package com.talrito.app.qr

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** logo 二维码基准测试广播：在后台协程中执行，结束前保持 goAsync。 */
class QrLogoBenchReceiver : BroadcastReceiver() {
    /**
     * goAsync keeps the broadcast alive after onReceive returns. The handle goes to
     * QrLogoBench, which owns ending it.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        val pending = goAsync()
        // The coroutine runs in a fresh Default-dispatcher scope that nothing cancels, so it keeps
        // going after onReceive returns.
        CoroutineScope(Dispatchers.Default).launch { QrLogoBench(ctx, this@QrLogoBenchReceiver, pending).run() }
    }

    /** 从 24% 起每次降 2% 直到 10%，返回首个仍能被解码的 logo 占比；都不行返回"无" */
    internal suspend fun maxOk(q: QrMatrix, st: QrStyle, logo: Bitmap, plate: LogoPlate, t: String): String {
        // Tries eight shares, 24, 22, and so on down to 10. Each one is a full 1024 px render
        // followed by a decode check, so a failing logo costs eight renders.
        for (p in 24 downTo 10 step 2) {
            val b = QrLogoDraw.render(q, st, logo, LogoStyle(p, plate), 1024)
            // The first share that decodes wins, which makes it the largest workable one. If 24
            // fails and 22 passes, the result is "22%".
            if (QrEngine.validate(b, t)) return "${p}%"
        }
        return "无"
    }

    /** 兜底 logo：400x300，非透明时为圆角玫红底，中央 "XT" */
    internal fun makeLogo(alpha: Boolean): Bitmap {
        val w = 400; val h = 300
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        if (!alpha) {
            p.color = 0xFFE8618C.toInt()
            c.drawRoundRect(0f, 0f, w.toFloat(), h.toFloat(), 60f, 60f, p)
        }
        p.color = if (alpha) 0xFF0B57D0.toInt() else 0xFF000000.toInt() // 无底用深蓝字，有底用黑字
        p.textSize = 200f
        p.typeface = Typeface.DEFAULT_BOLD
        p.textAlign = Paint.Align.CENTER
        // drawText places y on the text baseline. Moving it 70 px below the centre line puts the
        // 200 px glyphs at roughly the vertical middle.
        c.drawText("XT", w / 2f, h / 2f + 70f, p)
        return b
    }

    internal fun save(b: Bitmap, f: File) {
        // use closes the stream even when compress throws. PNG is lossless, so the quality value
        // 100 has no effect.
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
