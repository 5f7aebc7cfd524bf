/*
 * Covers the QR engine end to end: text is encoded to a QrMatrix, rendered to a bitmap with a
 * QrStyle and a size, then scanned or validated back to text. Logo tests encode at level H and
 * overlay a logo with a plate. They check that the layout keeps finder patterns clear and keeps
 * covered modules within half of the recovery capacity. twoCodes in the companion builds the
 * two-code picture that the screen test also uses.
 */
package com.talrito.app.qr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/** QrEngine 扫描/编码/校验，经 stubs/ 的 ML Kit 替身（ZXing）；Task 回调在独立运行的主线程上 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class QrEngineTest {

    @Test
    fun everyDotAndEyeShapeScansBack() = runBlocking {
        val text = "https://example.com/p?id=12345"
        val q = QrEngine.encode(text)
        // Each dot and eye shape must pass validate against the original text at 600 px, and the
        // shape name labels any failure.
        for (d in DotShape.entries) assertTrue("$d", QrEngine.validate(QrEngine.render(q, QrStyle(dot = d), 600), text))
        for (e in EyeShape.entries) assertTrue("$e", QrEngine.validate(QrEngine.render(q, QrStyle(eye = e), 600), text))
    }

    @Test
    fun twoCodesInOnePictureGiveBothTexts() = runBlocking {
        val pic = twoCodes("第一个码", "SECOND-42")
        val r = QrEngine.scan(pic)
        // Order matters: the left code, drawn at x 40, is expected first and the right one, at x
        // 500, second.
        assertEquals(listOf("第一个码", "SECOND-42"), r.texts)
        assertFalse(r.unsupportedBinary)
    }

    @Test
    fun binaryPayloadHasNoText() = runBlocking {
        // ISO-8859-1 bytes that are no UTF-8: FF FE 00 01 …
        val raw = String(byteArrayOf(-1, -2, 0, 1, -128, 10), Charsets.ISO_8859_1)
        // Encoding with the ISO-8859-1 character set hint yields a byte-mode code whose content
        // the scan must not report as text.
        val m = Encoder.encode(raw, ErrorCorrectionLevel.M, mapOf(EncodeHintType.CHARACTER_SET to "ISO-8859-1")).matrix
        // Copies ZXing's matrix row by row into the BooleanArray: index i reads column i % width
        // and row i / width, so for width 25, i = 27 reads (2, 1).
        val q = QrMatrix(m.width, BooleanArray(m.width * m.width) { m.get(it % m.width, it / m.width).toInt() == 1 }, ErrorCorrectionLevel.M)
        val r = QrEngine.scan(QrEngine.render(q, QrStyle(), 400))
        assertTrue(r.texts.isEmpty())
        // The expected scan result is no texts plus the unsupportedBinary flag.
        assertTrue(r.unsupportedBinary)
    }

    @Test
    fun logoAtLevelHPassesValidate() = runBlocking {
        val text = "https://example.com/p?id=12345"
        val logo = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }
        val q = QrLogoDraw.encode(text, logo)
        // Encoding for a logo must choose level H, so the modules hidden under the logo can be
        // recovered.
        assertEquals(ErrorCorrectionLevel.H, q.ec)
        val b = QrLogoDraw.render(q, QrStyle(dot = DotShape.ROUNDED), logo, LogoStyle(25, LogoPlate.ROUNDED), 800)
        assertTrue(QrEngine.validate(b, text))
        // The negative check shows that validate compares content rather than accepting any
        // successful scan.
        assertFalse(QrEngine.validate(b, "other"))
    }

    @Test
    fun textPastCapacityThrowsQrTooLong() {
        // 3000 lowercase letters exceed what a QR code can hold in byte mode, so both the plain
        // and the logo encoders must throw QrTooLong.
        val long = "x".repeat(3000)
        assertThrows(QrTooLong::class.java) { QrEngine.encode(long) }
        assertThrows(QrTooLong::class.java) { QrLogo.encodeForLogo(long) }
    }

    @Test
    fun logoLayoutKeepsFindersClearAndWithinRecovery() {
        for (ec in ErrorCorrectionLevel.entries) {
            val q = QrLogo.encode("https://example.com/p?id=12345", ec)
            for (plate in LogoPlate.entries) for (pct in listOf(10, 25, 40)) {
                val b = QrLogo.layout(q, LogoStyle(pct, plate))
                assertFalse("$ec $plate $pct", QrLogo.touchesFinder(q, b, plate))
                // At most half of the level's recovery fraction may be covered; for example, a
                // recovery of 0.30 allows at most 0.15 of the modules under the logo.
                assertTrue("$ec $plate $pct", QrLogo.coveredFraction(q, b, plate) <= QrLogo.recovery(ec) / 2)
                // The epsilon lets a size exactly at maxPct pass despite floating-point rounding.
                assertTrue("$ec $plate $pct", b.sizePct <= QrLogo.maxPct(ec) + 1e-9)
            }
        }
    }

    companion object {
        /**
         * Draws two 360 px codes on a 900×500 white canvas, the second with circle dots, leaving a
         * gap from x 400 to 500 between them.
         */
        fun twoCodes(a: String, b: String): Bitmap {
            val pic = Bitmap.createBitmap(900, 500, Bitmap.Config.ARGB_8888)
            Canvas(pic).apply {
                drawColor(Color.WHITE)
                drawBitmap(QrEngine.render(QrEngine.encode(a), QrStyle(), 360), 40f, 70f, null)
                drawBitmap(QrEngine.render(QrEngine.encode(b), QrStyle(dot = DotShape.CIRCLE), 360), 500f, 70f, null)
            }
            return pic
        }
    }
}
