/*
 * Exercises the two benchmark broadcast receivers by class name through the manifest, the way an
 * explicit adb broadcast reaches them. A qrtest folder under filesDir is filled with two rendered
 * codes and one plain gray image. The receiver is fired, and the test polls the result file until
 * its closing TOTAL line appears. The looper runs in instrumentation mode, so the test thread can
 * sleep while the main looper keeps running on its own thread.
 */
package com.talrito.app.qr

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/** 两个基准广播，按 am broadcast -n 的方式经清单投递 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class QrBenchReceiverTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Recreates the fixture on each call: a.png at 500 px, b.jpg with circle dots and eyes at 300
     * px, and c.png with no code, so a full scan should find 2 of 3.
     */
    private fun qrtest() = File(ctx.filesDir, "qrtest").apply {
        mkdirs()
        png(QrEngine.render(QrEngine.encode("码一 https://a.example"), QrStyle(), 500), File(this, "a.png"))
        png(QrEngine.render(QrEngine.encode("CODE-2"), QrStyle(DotShape.CIRCLE, EyeShape.CIRCLE), 300), File(this, "b.jpg"))
        png(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.LTGRAY) }, File(this, "c.png"))
    }

    private fun png(b: Bitmap, f: File) = f.outputStream().use {
        // The format follows the extension, so b.jpg really holds lossy JPEG data at quality 90,
        // which tests decoding of a compressed code.
        b.compress(if (f.extension == "jpg") Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG, 90, it)
    }

    /** 按 am broadcast -n 的方式投递，等 result 写完（done 认出末行） */
    private fun broadcast(cls: Class<*>, result: File, timeoutS: Int, done: (String) -> Boolean): String {
        ctx.sendBroadcast(Intent().setClassName(ctx, cls.name))
        val end = System.currentTimeMillis() + timeoutS * 1000L
        // Loops every 200 ms until the file exists and done accepts its text, or until the
        // deadline passes; if the file was never made, the read below throws.
        while (!(result.exists() && done(result.readText())) && System.currentTimeMillis() < end) Thread.sleep(200)
        return result.readText()
    }

    @Test
    fun benchScansTheQrtestFolder() {
        val dir = qrtest()
        val out = broadcast(QrBenchReceiver::class.java, File(dir, "result.txt"), 120) { "TOTAL" in it }
        // out is passed as the assertion message, so a failure prints the whole result.
        assertTrue(out, out.endsWith("TOTAL 2/3"))
        assertTrue(out, out.lines()[0].startsWith("a.png\tOK\t") && out.lines()[0].endsWith("码一 https://a.example"))
    }

    @Test
    fun benchWithoutQrtestFolderWritesEmptyTotal() {
        // Deleting qrtest means the receiver finds no folder, yet the result is still expected at
        // qrtest/result.txt, with zero found out of zero.
        val dir = File(ctx.filesDir, "qrtest").apply { deleteRecursively() }
        val out = broadcast(QrBenchReceiver::class.java, File(dir, "result.txt"), 20) { "TOTAL" in it }
        assertTrue(out, out == "TOTAL 0/0")
    }

    @Test
    fun logoBenchWritesResultAndSamples() {
        qrtest()
        val dir = File(ctx.filesDir, "qrlogo")
        val out = broadcast(QrLogoBenchReceiver::class.java, File(dir, "result.txt"), 900) { "C TOTAL" in it }
        // Only the C section has a fixed expected count; the A and B totals are checked just for
        // presence.
        assertTrue(out, out.contains("A TOTAL ") && out.contains("B TOTAL ") && out.contains("C TOTAL 4/4"))
        // There must be one non-empty sample PNG per LogoPlate entry; length() is 0 for a missing
        // file, so a missing sample fails too.
        for (p in LogoPlate.entries) assertTrue("$p", File(dir, "sample_$p.png").length() > 0)
    }
}
