/*
 * Tests PsdTextSession on text-basic.psd under Robolectric native graphics. Each test builds a
 * fresh session from the parsed fixture, renders it to a Bitmap and measures regions with helpers
 * that treat channel differences up to 60 as equal. replacer() places DejaVuSans in the app's
 * first font directory, so AndroidTextReplacer can draw with the font the PSD names. The tests
 * cover text replacement, undo and redo, shrinking on overflow, layer kinds, visibility and moves,
 * tiled rendering, image fitting and restore, and saving back to PSD.
 */
package com.talrito.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import androidx.test.core.app.ApplicationProvider
import com.talrito.app.text.AndroidTextReplacer
import com.talrito.psd.ArgbImage
import com.talrito.psd.Fit
import com.talrito.psd.PsdParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** text-basic.psd：200×120，文字层「标题」Hello（红）、「署名」Tom、「Layer 4」0474，智能对象「照片」在 (140,60)-(180,90) */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PsdTextSessionTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    private fun bytes(name: String) = javaClass.classLoader!!.getResourceAsStream(name)!!.readBytes()

    /**
     * Parses the fixture again on every call, so no state carries over between sessions.
     */
    private fun session() = PsdTextSession(PsdParser.parse(bytes("psd/text-basic.psd")), "text-basic.psd")

    /** 字体放进应用的字体目录，像用户导入过一样 */
    private fun replacer(): AndroidTextReplacer {
        // The font file must exist before AndroidTextReplacer is built; the first test checks
        // rp.fonts.has right after construction.
        File(fontDirs(ctx)[0], "DejaVuSans.ttf").writeBytes(bytes("text-fonts/text-DejaVuSans.ttf"))
        return AndroidTextReplacer(fontDirs(ctx))
    }

    /**
     * Looks up text layers and smart objects by layer name; first() throws NoSuchElementException
     * when the name is absent.
     */
    private fun PsdTextSession.ref(name: String) = (textLayers + smartLayers).first { it.layer.name == name }

    /** 任一通道差超过 60 才算不同 */
    private fun near(p: Int, q: Int) = listOf(24, 16, 8, 0).all { s -> Math.abs((p shr s and 255) - (q shr s and 255)) <= 60 }

    /**
     * Counts the (x, y) in the half-open box [x0, x1) × [y0, y1) for which f holds.
     */
    private fun count(x0: Int, y0: Int, x1: Int, y1: Int, f: (Int, Int) -> Boolean) =
        (y0 until y1).sumOf { y -> (x0 until x1).count { x -> f(x, y) } }

    /**
     * Defaults to the whole of a; b must be at least as large.
     */
    private fun diff(a: Bitmap, b: Bitmap, x0: Int = 0, y0: Int = 0, x1: Int = a.width, y1: Int = a.height) =
        count(x0, y0, x1, y1) { x, y -> !near(a.getPixel(x, y), b.getPixel(x, y)) }

    /** 区域内非白的像素数 */
    private fun ink(b: Bitmap, x0: Int, y0: Int, x1: Int, y1: Int) =
        count(x0, y0, x1, y1) { x, y -> !near(b.getPixel(x, y), Color.WHITE) }

    /** 「标题」一带（x 10..100, y 20..56）非白像素的框 */
    private fun inkBox(b: Bitmap): IntArray {
        // The sentinels 999 and -1 stay unchanged when there is no ink, so two empty areas still
        // compare as equal at the box check.
        val r = intArrayOf(999, 999, -1, -1)
        for (y in 20 until 56) for (x in 10 until 100) if (!near(b.getPixel(x, y), Color.WHITE)) {
            r[0] = minOf(r[0], x); r[1] = minOf(r[1], y); r[2] = maxOf(r[2], x); r[3] = maxOf(r[3], y)
        }
        return r
    }

    @Test
    fun replaceTextRendersNewTextUndoRedo() {
        val rp = replacer()
        // The font is found both by its file name and by its lowercase family name with a space.
        assertTrue(rp.fonts.has("DejaVuSans") && rp.fonts.has("dejavu sans"))
        // 缺的字体：没映射时用系统默认字体，映射后用映射的字体
        assertFalse(rp.fonts.has("SimHei"))
        // An unmapped missing font falls back to the Typeface.DEFAULT instance itself.
        assertTrue(rp.fonts.get("SimHei") === Typeface.DEFAULT)
        rp.fonts.aliases["SimHei"] = "DejaVuSans"
        assertEquals("DejaVuSans", rp.fonts.mapped("SimHei"))
        assertNotSame(Typeface.DEFAULT, rp.fonts.get("SimHei"))

        val s = session()
        assertEquals(listOf("标题", "署名", "Layer 4"), s.textLayers.map { it.layer.name })
        assertEquals(listOf("DejaVuSans"), s.fontsUsed)
        val title = s.ref("标题")
        assertEquals("Hello", s.currentText(title))
        val before = s.render()
        assertTrue(ink(before, 20, 28, 82, 52) > 100)

        // 同样的文字重画一遍应与原图几乎重合：字体、字号、基线、颜色都对上
        s.replace(title, "Hello", rp)
        val same = s.render()
        val (b0, b1) = inkBox(before) to inkBox(same)
        assertTrue("${b0.toList()} ${b1.toList()}", (0..3).all { Math.abs(b0[it] - b1[it]) <= 1 })

        // Marks the history point, so undo goes back to the state that shows Hello redrawn (same),
        // not to the untouched original.
        s.checkpoint()
        s.replace(title, "Wow", rp)
        assertNull(s.note)
        assertEquals("Wow", s.currentText(title))
        val after = s.render()
        assertTrue(diff(before, after, 20, 28, 82, 52) > 100)
        // 新字保持原来的红色
        val red = (20 until 82).flatMap { x -> (28 until 52).map { y -> after.getPixel(x, y) } }
            .count { Color.red(it) > 150 && Color.green(it) < 90 }
        // At least 30 pixels with red above 150 and green below 90 show the original colour is
        // kept.
        assertTrue(red > 30)

        assertTrue(s.undo())
        assertEquals("Hello", s.currentText(title))
        assertTrue(s.render().sameAs(same))
        assertTrue(s.redo())
        assertEquals("Wow", s.currentText(title))
        assertTrue(s.render().sameAs(after))
        // After redoing the only step, nothing is left to redo.
        assertFalse(s.redo())
    }

    @Test
    fun tooLongTextShrinksOrOverflows() {
        val rp = replacer()
        val s = session()
        val title = s.ref("标题")
        s.replace(title, "Hello there, wide world", rp)
        assertTrue(s.note!!, s.note!!.startsWith("文字超出画布，已自动缩小到"))
        // 缩小后仍在画布里（左右各留 2%）
        val b = s.render()
        // The last column, x = 199, stays blank while x 150..195 has ink: the text reaches the
        // right side but stays inside the 2% margin (4 px of 200).
        assertEquals(0, ink(b, 199, 20, 200, 60))
        assertTrue(ink(b, 150, 20, 196, 60) > 0)
        // fitCheck returns the shrink scale and whether the text still overflows; 120 x's would
        // need less than 0.31, beyond the 30% floor in the note.
        val (scale, over) = s.fitCheck(title, "x".repeat(120), rp)
        assertTrue(over && scale < 0.31)
        s.replace(title, "x".repeat(120), rp)
        assertEquals("文字太长，缩到 30% 仍超出画布，建议删减或换行", s.note)
    }

    @Test
    fun kindsVisibilityAndMove() {
        val s = session()
        assertEquals("署名", s.kindOf(s.ref("署名")))
        assertEquals("数字", s.kindOf(s.ref("Layer 4")))
        assertNull(s.kindOf(s.ref("标题")))
        assertNull(s.kindOf(s.ref("照片")))
        // Only 署名 and the digits layer 0474 get a kind, so keyCount is 2.
        assertEquals(2, s.keyCount)

        val title = s.ref("标题").layer
        val before = s.render()
        s.setVisible(title, false)
        assertFalse(s.isVisible(title))
        assertEquals(0, ink(s.render(), 20, 28, 82, 52))
        s.setVisible(title, true)
        assertTrue(s.render().sameAs(before))
        // Moving by (0, 40) takes the title's ink out of y 28..51 and puts it at y 68..79.
        s.move(title, 0, 40)
        assertEquals(listOf(0, 40), s.offsetOf(title)!!.toList())
        val moved = s.render()
        assertEquals(0, ink(moved, 20, 28, 82, 52))
        assertTrue(ink(moved, 20, 68, 82, 80) > 30)
        // 分块渲染与整张渲染一致
        PsdTextSession.forceTiles = true
        try { assertTrue(s.render().sameAs(moved)) } finally { PsdTextSession.forceTiles = false }
    }

    @Test
    fun replaceImageFitsAndRestore() {
        val s = session()
        val so = s.ref("照片")
        // 40×30 is the smart object's box from (140,60) to (180,90).
        assertEquals(40 to 30, s.canvasSize(so))
        val before = s.render()
        // 20×40：上 10 行红，其余绿
        val img = ArgbImage(20, 40, IntArray(800) { if (it < 200) Color.RED else Color.GREEN })
        fun at(x: Int, y: Int) = s.render().getPixel(x, y)
        // CONTAIN scales by min(40/20, 30/40) = 0.75 to 15×30 with its left edge at x 152.5, so x
        // 145 is white and the 7.5 red rows cover y 60..67.5.
        s.replaceImage(so, img, Fit.CONTAIN)
        assertTrue(s.isImageReplaced(so))
        assertEquals(Color.WHITE, at(145, 75))   // 两边留白
        assertEquals(Color.RED, at(160, 62))
        // COVER scales by 2 to 40×80 and crops 25 rows from the top and bottom, which removes all
        // 10 red rows.
        s.replaceImage(so, img, Fit.COVER)
        assertEquals(Color.GREEN, at(145, 75))
        assertEquals(Color.GREEN, at(160, 62))   // 上下被裁掉
        // STRETCH scales x by 2 and y by 0.75, so the red rows fill y 60..67.5 across the full
        // width.
        s.replaceImage(so, img, Fit.STRETCH)
        assertEquals(Color.GREEN, at(145, 75))
        assertEquals(Color.RED, at(160, 62))
        // 不给图：按新的缩放方式重摆换过的图
        s.replaceImage(so, null, Fit.COVER)
        assertEquals(Fit.COVER, s.fitOf(so))
        assertEquals(Color.GREEN, at(160, 62))
        s.restoreImage(so)
        assertFalse(s.isImageReplaced(so))
        assertTrue(s.render().sameAs(before))
    }

    @Test
    fun savedPsdKeepsReplacedText() {
        val rp = replacer()
        val s = session()
        s.replace(s.ref("标题"), "Wow", rp)
        val shown = s.render()
        // Only the replaced title is rasterized; after parsing the saved bytes again, the layer
        // keeps its name and the render differs in fewer than 10 pixels.
        val res = s.savePsd()
        assertEquals(listOf("标题"), res.rasterized.map { it.name })
        val back = PsdTextSession(PsdParser.parse(res.bytes), "saved.psd")
        assertEquals(5, back.psd.layers.size)
        assertTrue(back.psd.layers.any { it.name == "标题" })
        assertTrue(diff(shown, back.render()) < 10)
    }
}
