/*
 * Drives MainActivity's PSD tool through its Compose UI under Robolectric, with native graphics so
 * pixels can be compared. open() clicks through the tools tab, answer() feeds the picker a file:
 * URI written to the cache directory by returning an activity result, and waitText() polls until a
 * status text appears. preview() captures the preview area's pixels, so each test can compare
 * captures taken before and after an edit with a tolerance. Each answer() needs the click that
 * launched the picker to come just before it, because it takes the next started-for-result intent.
 */
package com.talrito.app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.talrito.app.FakeMediaStore
import com.talrito.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** PSD 工具页，从 MainActivity 走：底栏「工具」→ PSD 改字/换图 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h2000dp") // 更宽时弹窗里的输入框在 Robolectric 下不会空闲（robolectric#8460）
class PsdScreenTest {
    /**
     * Launches MainActivity before each test; every helper below reads rule.activity, so they only
     * work once it is running.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reads a fixture from the test classpath; the !! makes a missing resource fail at once with a
     * NullPointerException.
     */
    private fun res(name: String) = javaClass.classLoader!!.getResourceAsStream(name)!!.readBytes()
    /**
     * Writes the bytes into the activity's cache directory and returns a file: URI, so the app
     * reads the data as a picked file.
     */
    private fun file(name: String, bytes: ByteArray) = Uri.fromFile(File(rule.activity.cacheDir, name).apply { writeBytes(bytes) })

    /** 系统选择器返回 [uri] */
    private fun answer(uri: Uri) {
        // Settles first so the click that opened the picker has recorded its
        // startActivityForResult; the next line takes the oldest recorded start, and if there is
        // none the .intent access throws.
        rule.waitForIdle()
        val sa = shadowOf(rule.activity)
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Settles again so the app has handled the result before the caller looks for text.
        rule.waitForIdle()
    }

    /**
     * Matches by substring within 30 seconds; on a timeout it rethrows with every visible text,
     * because hasText("", substring = true) matches every node that has text.
     */
    private fun waitText(t: String) = try {
        rule.waitUntil(30_000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("no '$t' in " + rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text] }, e)
    }
    private fun click(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()
    /**
     * Restricts the match to nodes inside a dialog, because labels such as 替换 also appear on the
     * page behind it.
     */
    private fun inDialog(t: String) = rule.onNode(hasText(t) and hasAnyAncestor(isDialog()))


    /**
     * done is the status substring to wait for; notAPsdShowsTheExplainedError overrides it with
     * the expected error text.
     */
    private fun open(name: String, bytes: ByteArray = res("psd/$name"), done: String = "已打开") {
        rule.onNodeWithText("工具").performClick()
        click("打开 PSD")
        answer(file(name, bytes))
        waitText(done)
    }

    /** 预览图所在区域的像素 */
    private fun preview(): IntArray {
        rule.waitForIdle()
        val root = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { root.draw(Canvas(bmp)) }
        // Scrolls the preview into view first so its bounds lie inside the captured bitmap;
        // getPixels throws for a region outside it.
        val r = rule.onNodeWithContentDescription("预览").performScrollTo().fetchSemanticsNode().boundsInRoot
        val w = r.width.toInt(); val h = r.height.toInt()
        return IntArray(w * h).also { bmp.getPixels(it, 0, w, r.left.toInt(), r.top.toInt(), w, h) }
    }

    /** 两次截取之间明显不同的像素数（预览随上方文字行数挪动时会落在半像素上） */
    private fun changed(a: IntArray, b: IntArray) = (0 until minOf(a.size, b.size)).count { i ->
        listOf(16, 8, 0).any { s -> Math.abs((a[i] shr s and 255) - (b[i] shr s and 255)) > 60 }
    }
    /**
     * Passes when under 0.5% of pixels differ by more than 60 in R, G or B; a 200×120 region of
     * 24000 pixels allows up to 119. assertChanged needs more than that, so exactly size/200 fails
     * both.
     */
    private fun assertSame(a: IntArray, b: IntArray) = assertTrue("changed ${changed(a, b)}", changed(a, b) < a.size / 200)
    private fun assertChanged(a: IntArray, b: IntArray) = assertTrue("changed ${changed(a, b)}", changed(a, b) > a.size / 200)

    @Test
    fun startsOnStickerTabAndToolsShowsBothTools() {
        // The app starts on the sticker tab, and switching to 解码美化码 in the tools tab hides the PSD
        // tool's open button.
        rule.onNodeWithText("贴纸机（开发中）").assertExists()
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("我的（开发中）").assertExists()
        rule.onNodeWithText("工具").performClick()
        rule.onNodeWithText("PSD 改字/换图").assertExists()
        rule.onNodeWithText("打开 PSD").assertExists()
        rule.onNodeWithText("解码美化码").performClick()
        rule.onNodeWithText("打开 PSD").assertDoesNotExist()
    }

    @Test
    fun openEditUndoRedo() {
        open("text-basic.psd")
        waitText("已打开 text-basic.psd：200×120，3 个文字层，1 个智能对象")
        rule.onNodeWithText("Hello").assertExists()
        val before = preview()
        // The first 编辑 button belongs to the first text layer, Hello, and its dialog has the only
        // field that accepts text.
        rule.onAllNodesWithText("编辑")[0].performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("World")
        inDialog("确定").performClick()
        waitText("：完成（改动")
        rule.onNodeWithText("Hello → World").assertExists()
        val after = preview()
        assertChanged(before, after)
        // Undo must return the preview to the capture taken before the edit, within assertSame's
        // tolerance.
        click("撤销"); waitText("已撤销")
        assertSame(before, preview())
        click("重做"); waitText("已重做")
        assertSame(after, preview())
    }

    @Test
    fun replaceImageChangeFitAndRestore() {
        open("text-basic.psd")
        val before = preview()
        click("替换")
        inDialog("选择图片").performClick()
        // A 20×60 solid-green image, encoded as PNG in memory and handed over as green.png.
        val green = Bitmap.createBitmap(20, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        answer(file("green.png", java.io.ByteArrayOutputStream().also { green.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()))
        waitText("换图：完成")
        val swapped = preview()
        assertChanged(before, swapped)
        click("替换")
        // The second radio button is the fit whose status then reads 已换图（铺满裁切）.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[1].performClick()
        waitText("改适配方式：完成")
        waitText("已换图（铺满裁切）")
        inDialog("还原原图").performClick()
        waitText("还原原图：完成")
        assertSame(before, preview())
    }

    @Test
    fun hideMoveAndExportLayers() {
        // Registers FakeMediaStore under the media authority before any export, so the exported
        // image lands there and can be queried below.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        open("engine.psd")
        val before = preview()
        // 图层面板自上而下：so、title、grp、green、hidden、red、bg
        rule.onAllNodes(isToggleable())[5].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitText("隐藏图层：完成")
        val hidden = preview()
        assertChanged(before, hidden)
        // Index 3 is the green row; the export below at the same index yields green.png, which
        // confirms it.
        rule.onAllNodesWithText("移动")[3].performScrollTo().performClick()
        // The →10 button moves the layer 10 px right, which the dialog confirms as 10, 0.
        inDialog("→10").performClick()
        waitText("移动图层：完成")
        inDialog("已移动 10, 0 像素").assertExists()
        inDialog("完成").performClick()
        assertChanged(hidden, preview())
        rule.onAllNodesWithText("导出")[3].performScrollTo().performClick()
        waitText("图层已保存到")
        val cr = rule.activity.contentResolver
        cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf("_id", "_display_name"), null, null, null)!!.use { c ->
            assertEquals(1, c.count); c.moveToFirst()
            assertEquals("green.png", c.getString(1))
            val png = cr.openInputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(0)))!!.use { BitmapFactory.decodeStream(it) }
            // The exported PNG is 16 px wide with green at (8, 8).
            assertEquals(16, png.width)
            assertEquals(Color.GREEN, png.getPixel(8, 8))
        }
    }

    @Test
    fun importFontAndMapMissingFont() {
        open("engine.psd")
        click("导入字体")
        answer(file("MyFont.ttf", res("text-fonts/text-DejaVuSans.ttf")))
        waitText("导入 1 个字体文件")
        click("字体映射")
        // engine.psd uses SimHei, which no font provides, so the mapping dialog lists it.
        inDialog("SimHei").assertExists()
        inDialog("替换").performClick()
        // Picks the first radio option inside the dialog as SimHei's replacement.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton) and hasAnyAncestor(isDialog()))[0].performClick()
        inDialog("应用").performClick()
        waitText("字体映射已保存（1 条）")
        // The map saved to storage holds exactly the one mapping, and the status shows the same
        // target.
        val m = loadFontMap(rule.activity)
        assertEquals(setOf("SimHei"), m.keys)
        waitText("SimHei→${m.getValue("SimHei")}")
    }

    @Test
    fun notAPsdShowsTheExplainedError() {
        // Plain text saved as .psd must fail on the file-header check, and the screen must then
        // offer 重试.
        open("note.psd", "just text".toByteArray(), "打开失败：这不是 PSD/PSB 文件（文件头不对）")
        rule.onNodeWithText("重试").assertExists()
    }
}
