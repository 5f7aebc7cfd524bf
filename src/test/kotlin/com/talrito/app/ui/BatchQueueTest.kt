/*
 * Drives batch signing and the batch queue through the real MainActivity under Robolectric. Each
 * test installs an in-memory media store, copies two fonts into the app's font directory and opens
 * the tools tab. It then works the dialogs by semantic clicks rather than by coordinates. Picker
 * and save requests are answered through the shadow activity. Results are read back from the fake
 * gallery and compared region by region with a per-channel pixel diff.
 */
package com.talrito.app.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.talrito.app.FakeMediaStore
import com.talrito.app.MainActivity
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** 批量署名和批量队列：MainActivity 底栏「工具」→ PSD 工具里打开，batch-sign.psd（160×80，「署名」签名 在 y 8..32，字体 DejaVuSansIcons；「数字」0000 在 y 44..68，字体 DejaVuSans） */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h2000dp") // 更宽时弹窗里的输入框在 Robolectric 下不会空闲（robolectric#8460）
class BatchQueueTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use reads the activity the rule holds at that moment.
     */
    private val ctx get() = rule.activity
    private val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    @Before
    fun setUp() {
        // Registers FakeMediaStore under the media authority, so every MediaStore Uri the app
        // writes to lands in it and gallery() can query it back.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        // 字体放进应用的字体目录，像用户导入过一样
        for (f in listOf("DejaVuSans", "DejaVuSansIcons")) File(fontDirs(ctx)[0], "$f.ttf").writeBytes(res("text-fonts/text-$f.ttf"))
        // The tools tab must be open before any test can click 打开 PSD.
        click("工具")
    }

    /**
     * Loads test resources from the classpath; a missing resource fails at the !! with a
     * NullPointerException.
     */
    private fun res(name: String) = javaClass.classLoader!!.getResourceAsStream(name)!!.readBytes()

    /**
     * Writes the bytes under cacheDir/in so each input has a real file Uri; the default content is
     * the batch-sign PSD, so the queue test gets copies under different names.
     */
    private fun file(name: String, bytes: ByteArray = res("psd/batch-sign.psd")) =
        File(ctx.cacheDir, "in/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    private fun frames() = rule.waitForIdle()

    /**
     * Waits up to 60 seconds; on timeout it rethrows with every visible text in the tree, which
     * shows the screen or message the app was stuck on.
     */
    private fun waitFor(cond: () -> Boolean) = try {
        rule.waitUntil(60_000) { cond() }
    } catch (e: Throwable) {
        throw AssertionError("等待超时 " + rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text] }, e)
    }

    /** 按语义点击：不靠滚动和坐标 */
    private fun click(t: String) { waitForText(t); text(t).performSemanticsAction(SemanticsActions.OnClick); frames() }

    /**
     * Waits for a node matching m, then replaces its whole text; onNode demands exactly one match,
     * so the matcher must be unique on screen.
     */
    private fun type(m: SemanticsMatcher, v: String) {
        waitFor { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(m).performTextReplacement(v); frames()
    }

    private fun waitForText(t: String) = waitFor {
        rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Matches by substring and takes the first node in tree order, so labels that carry counts or
     * appear twice still resolve.
     */
    private fun text(t: String) = rule.onAllNodesWithText(t, substring = true).onFirst()

    /** 点按钮后回应它发出的选择器 intent */
    private fun answer(button: String, result: Intent) {
        // The click fires the picker intent, and the next activity started for result is answered
        // with RESULT_OK and the given data.
        click(button)
        val sa = shadowOf(ctx)
        val started = sa.nextStartedActivityForResult
        sa.receiveResult(started.intent, Activity.RESULT_OK, result)
        frames()
    }

    /**
     * Pairs the exact 名单 text with hasSetTextAction so only the editable list field matches, not a
     * plain label.
     */
    private val listField = hasText("名单") and hasSetTextAction()

    /**
     * Every batch test starts here: open batch-sign.psd through the picker, wait for the opened
     * message, open the batch dialog and type the list, one line per output image.
     */
    private fun openBatch(list: String) {
        answer("打开 PSD", Intent().setData(Uri.fromFile(file("batch-sign.psd"))))
        waitForText("已打开 batch-sign.psd")
        click("批量署名")
        type(listField, list)
    }

    /** 等当前任务结束：该按钮点过后不可用，结束后重新可用 */
    private fun waitEnabled(t: String) =
        waitFor { rule.onAllNodes(hasText(t, substring = true) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reads every gallery row ordered by _id, so images come back in insertion order, then decodes
     * each one to a Bitmap.
     */
    private fun gallery(): List<Bitmap> =
        ctx.contentResolver.query(images, arrayOf("_id"), null, null, "_id")!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList()
        }.map { id -> ctx.contentResolver.openInputStream(Uri.withAppendedPath(images, "$id"))!!.use(BitmapFactory::decodeStream) }

    /** 区域内与另一张图差别明显（任一通道差 > 60）的像素数 */
    private fun diff(a: Bitmap, b: Bitmap, x0: Int, y0: Int, x1: Int, y1: Int) =
        (y0 until y1).sumOf { y ->
            (x0 until x1).count { x ->
                val p = a.getPixel(x, y); val q = b.getPixel(x, y)
                // Checks red, green and blue by shifting 16, 8 and 0 bits and ignores alpha; for
                // 0xFF102030 against 0xFF106030 only green differs, by 0x40 = 64, so the pixel
                // counts.
                listOf(16, 8, 0).any { s -> Math.abs((p shr s and 255) - (q shr s and 255)) > 60 }
            }
        }

    @Test
    fun batchToGalleryAfterPreviewAndPreset() {
        // Each line holds a name and a number; the diffs below require each line to change both
        // the signature region and the number region.
        openBatch("Tom 0101\nAnn 0202\nBob 0303")
        waitForText("共 3 行")
        // 预览几行（每次等上一张出来），存预设，关掉：对话框每次都回到可用
        click("预览第 1/3 行")
        waitEnabled("预览第 1/3 行")
        // Preview moves one row per click; waiting for the same button to be enabled again makes
        // sure the previous preview finished before the next click.
        for (t in listOf("下一行", "›", "‹", "上一行")) { click(t); waitEnabled(t) }
        click("存当前")
        click("关闭")
        // 预览后 session 不留改动：两个文字层的当前文字还是原文
        for (i in 0..1) {
            rule.onAllNodesWithText("编辑")[i].performSemanticsAction(SemanticsActions.OnClick); frames()
            // The dialog title shows which layer is open: the 署名 layer's original text is 签名, and
            // the other layer's is 0000.
            val orig = if (rule.onAllNodesWithText("改字：署名").fetchSemanticsNodes().isNotEmpty()) "签名" else "0000"
            rule.onNode(hasText("新文字") and hasSetTextAction()).assert(hasText(orig))
            click("取消")
        }

        // 重开对话框：存过的预设还在，点它名单回来
        click("批量署名")
        click("预设 1")
        waitForText("共 3 行")
        // The label carries the row count, so it matches only once the preset has restored all 3
        // lines.
        click("检查并出图（3）")
        waitForText("已存进相册「修图」文件夹 3 张")
        waitForText("批量署名完成：3/3 张")
        val pics = gallery()
        assertEquals(3, pics.size)
        // Every pair of outputs must differ in the top half (signature, y 0..40) and in the bottom
        // half (number, y 40..80), yet match exactly in the x 100..160 strip.
        for ((a, b) in listOf(pics[0] to pics[1], pics[1] to pics[2], pics[0] to pics[2])) {
            assertEquals(160, a.width)
            assertTrue(diff(a, b, 0, 0, 160, 40) > 20)       // 署名不同
            assertTrue(diff(a, b, 0, 40, 160, 80) > 20)      // 数字不同
            assertEquals(0, diff(a, b, 100, 0, 160, 80))     // 别处一样
        }
    }

    @Test
    fun precheckListsProblemsThenZip() {
        // 60 W characters make that line long enough to be flagged as too long.
        val long = "W".repeat(60)
        // \uF000 只有署名层的字体有，数字层的字体没有：不算缺字
        openBatch("Ann Lee 1234\nAnn_Lee 1234\n$long 1234\n\uF000Bob 5678")
        click("检查并出图（4）")
        waitForText("出图前检查：")
        text("「$long 1234」太长").assertExists()
        // Ann Lee 1234 and Ann_Lee 1234 give the same file name, with the space turned into an
        // underscore, so the clash is reported with a count of 2.
        text("文件名「batch-sign_Ann_Lee_1234」重复 2 次").assertExists()
        rule.onAllNodesWithText("没有字体能显示", substring = true).assertCountEquals(0)
        // The override button still offers all 4 lines, so the check warns but does not block
        // export.
        text("仍然出图（4）").assertExists()

        // 改好名单，打包成 ZIP
        type(listField, "Tom 0101\nAnn 0202\nBob 0303")
        // The ZIP switch is found as the toggleable node beside its label, because the label text
        // itself is not toggleable.
        rule.onNode(isToggleable() and hasAnySibling(hasText("打包成一个 ZIP", substring = true))).performSemanticsAction(SemanticsActions.OnClick)
        frames()
        click("检查并出图（3）")
        waitForText("已生成 3 张")
        // 存放位置：文档提供方给的 content Uri，写入落到这个文件
        val zip = File(ctx.cacheDir, "batch.zip")
        val target = Uri.parse("content://com.talrito.test.docs/batch.zip")
        // Writes to the content Uri are routed into zip, so the archive can be read back from
        // disk.
        shadowOf(ctx.contentResolver).registerOutputStreamSupplier(target) { FileOutputStream(zip) }
        answer("保存 ZIP（3 张）", Intent().setData(target))
        waitForText("已存 ZIP：batch.zip（3 个文件")
        val names = ZipInputStream(zip.inputStream()).use { z -> generateSequence { z.nextEntry?.name }.toList() }
        // Entries are expected as JPEGs in sorted name order, and the ZIP path must leave the
        // gallery empty.
        assertEquals(listOf("batch-sign_Ann_0202.jpg", "batch-sign_Bob_0303.jpg", "batch-sign_Tom_0101.jpg"), names)
        assertEquals(0, gallery().size)
    }

    @Test
    fun cancelStopsTheBatch() {
        // 200 rows, numbered 1001 to 1200, make the run long enough to cancel while it is still
        // going.
        openBatch((1..200).joinToString("\n") { "Tom ${1000 + it}" })
        click("检查并出图（200）")
        waitForText("/200 个")   // 正在逐行出图
        click("取消")
        waitForText("批量署名已取消")
        waitForText("已存进相册「修图」文件夹")
        // Pulls the count out of the single saved message; text ending in 文件夹 57 张 gives 57.
        val shown = rule.onAllNodesWithText("已存进相册「修图」文件夹", substring = true).fetchSemanticsNodes().single()
            .config[SemanticsProperties.Text].single().text.substringAfter("文件夹 ").substringBefore(" 张").toInt()
        // 取消时正在存的那张可能已进相册、却不算在结果里
        assertTrue("shown $shown", shown < 200 && gallery().size - shown in 0..1)
    }

    @Test
    fun queueImportsPsdsAndZipSkipsOthers() {
        // A ZIP holding one more copy as c.psd, added to two PSD files and a text file, so 3 PSDs
        // should be imported and 1 file skipped.
        val zipped = File(ctx.cacheDir, "in/more.zip").apply {
            parentFile!!.mkdirs()
            ZipOutputStream(outputStream()).use { z -> z.putNextEntry(ZipEntry("c.psd")); z.write(res("psd/batch-sign.psd")) }
        }
        val uris = listOf(file("a.psd"), file("b.psd"), zipped, file("note.txt", "hi".toByteArray())).map { Uri.fromFile(it) }
        // A multiple selection arrives as ClipData with one item per Uri, the first one given to
        // newRawUri.
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        click("批量队列")
        // hasSetTextAction alone is enough here only because one editable field is shown; onNode
        // fails if there are more.
        type(hasSetTextAction(), "Tom 0101")
        answer("导入 PSD 或 ZIP", Intent().apply { clipData = clip })
        waitForText("导入 3 个 PSD，跳过 1 个不是 PSD 的文件")
        click("开始导出（3）")
        waitForText("队列完成：3/3 个")
        // Counts the status rows containing 完成 followed by two spaces, one per finished file.
        assertEquals(3, rule.onAllNodesWithText("完成  ", substring = true).fetchSemanticsNodes().size)
        val pics = gallery()
        assertEquals(3, pics.size)
        // 每份都换成同一个署名和数字
        assertEquals(0, diff(pics[0], pics[2], 0, 0, 160, 80))
    }
}
