/*
 * Drives the QR beautify screen under Robolectric with native graphics. A picture holding two
 * codes is handed back through the content picker, and the test checks that both are recognized
 * and that picking a candidate fills the content field. It then switches the dot shape and
 * compares preview pixels before and after. Finally it saves with an oversized edge length. The
 * save callback records the bitmap and name without writing anywhere and returns the location
 * string that the screen is expected to show.
 */
package com.talrito.app.qr

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** 解码美化码界面：选图识别、改样式、保存 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrBeautifyScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Polls the semantics tree for up to 20 seconds for any node containing t as a substring, so
     * status lines that carry counts or extra words still match.
     */
    private fun waitForText(t: String) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** 预览区域的像素：整窗画进位图后裁出预览图 */
    private fun preview(): IntArray {
        // Scrolling first puts the preview on screen, and its window bounds become the crop
        // rectangle, so only pixels drawn inside the preview are read.
        val r = rule.onNodeWithContentDescription("二维码预览").performScrollTo().fetchSemanticsNode().boundsInWindow
        val root = rule.activity.window.decorView
        val all = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Drawing must happen on the UI thread; the whole window goes into one bitmap and the
        // preview is cut out of it afterwards.
        rule.runOnUiThread { root.draw(Canvas(all)) }
        val w = r.width.toInt(); val h = r.height.toInt()
        // The stride equals the crop width, so row y of the preview lands at index y*w in the
        // returned array.
        return IntArray(w * h).also { all.getPixels(it, 0, w, r.left.toInt(), r.top.toInt(), w, h) }
    }

    @Test
    fun scanStyleAndSave() {
        var saved: Pair<Bitmap, String>? = null
        rule.setContent {
            QrBeautifyScreen(onSaveBitmap = { b, name -> saved = b to name; "相册 Pictures/修图/$name.png" })
        }
        // 选图：回应选择器的 intent，交回一张含两个码的图片
        val f = File(rule.activity.cacheDir, "two.png")
        // The two-code picture is written as lossless PNG into the cache dir, so the picker result
        // can point at it by file Uri.
        f.outputStream().use { QrEngineTest.twoCodes("第一个码", "SECOND-42").compress(Bitmap.CompressFormat.PNG, 100, it) }
        rule.onNodeWithText("选择图片识别").performClick()
        val sa = shadowOf(rule.activity)
        val started = sa.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // Answers the started GET_CONTENT request with RESULT_OK and the file Uri, as a picker
        // would.
        sa.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitForText("已识别 2 个二维码")
        rule.onNodeWithText("二维码内容").assertTextContains("第一个码")   // 文本框填入第一个
        rule.onNodeWithText("SECOND-42").performClick()       // 候选切换
        waitForText("回扫校验通过")
        rule.onNodeWithText("二维码内容").assertTextContains("SECOND-42")

        // 改点型，预览随之变化
        val before = preview()
        rule.onNodeWithText("圆点").performScrollTo().performClick()
        rule.waitForIdle()
        waitForText("回扫校验通过")
        val after = preview()
        // Proves the preview really held a drawn code before the shape change, so the inequality
        // below compares two renders rather than empty space.
        assertTrue(before.count { it == Color.BLACK } > 1000)
        assertFalse(before.contentEquals(after))

        // 按边长保存，显示存到了哪里
        rule.onNodeWithText("导出边长", substring = true).performScrollTo().performTextReplacement("9999")
        rule.onNodeWithText("保存到相册").performScrollTo().performClick()
        waitForText("已保存到相册 Pictures/修图/qrcode.png")
        // 9999 was typed as the edge length, yet the saved bitmap is 4096 wide: the screen is
        // expected to cap the export size at 4096.
        assertEquals(4096, saved!!.first.width)
        // With no name entered, the callback receives qrcode, which also appears in the save
        // message awaited above.
        assertEquals("qrcode", saved!!.second)
    }
}
