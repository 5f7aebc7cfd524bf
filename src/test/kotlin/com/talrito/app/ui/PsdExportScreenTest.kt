/*
 * Exercises the PSD tool's export paths through MainActivity. These are image export to the
 * gallery with size caps and cancel, forced tiled rendering checked against a whole render, a
 * per-layer ZIP, saving an edited PSD, and GIF and MP4 animation. GatedMediaStore replaces the
 * media provider, and while its latch is set, insert blocks, so a test can cancel during a gallery
 * write and then release it. tearDown resets the static forceTiles flag and opens any leftover
 * gate, so one test cannot block or skew the next.
 */
package com.talrito.app.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaFormat
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.talrito.app.FakeMediaStore
import com.talrito.app.MainActivity
import com.talrito.app.text.AndroidTextReplacer
import com.talrito.psd.PsdParser
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipInputStream
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowMediaCodec

/** 相册替身：[gate] 设了时 insert 停在那里等，好让测试在写相册途中按取消 */
class GatedMediaStore : FakeMediaStore() {
    /**
     * Sets entered before blocking, so the test knows the export has reached the gallery write;
     * the row is inserted only after the latch opens.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        gate?.let { entered = true; it.await() }
        return super.insert(uri, values)
    }

    companion object {
        /**
         * Volatile because insert runs on a thread other than the test's, while the test polls
         * entered and counts the gate down.
         */
        @Volatile var gate: CountDownLatch? = null
        @Volatile var entered = false
    }
}

/**
 * PSD 工具页的导出：图片（控制器、分块）、分层 ZIP、存 PSD、动画。
 * exp-big.psd：2200×1100 透明画布，「红块」(200,200)-(800,600)、隐藏的「隐藏」、「蓝块」(1500,500)-(2000,1000)。
 * exp-anim.psd：400×200，3 帧，红方块 (20,50) 起每帧右移 100。
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// 宽度不超过 320dp：更宽时对话框里的输入框在 Robolectric 下重组不停（robolectric#8460）
@Config(qualifiers = "w320dp-h2000dp")
class PsdExportScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // Registered under the media authority, so every gallery write passes through the gate.
        Robolectric.setupContentProvider(GatedMediaStore::class.java, "media")
        rule.onNodeWithText("工具").performClick()   // 工具页默认就是 PSD 工具
    }

    @After
    fun tearDown() {
        // forceTiles is static, so it must be reset even when a test fails midway.
        PsdTextSession.forceTiles = false
        // Counting down releases any insert still blocked, so a leftover export cannot hang later
        // tests.
        GatedMediaStore.gate?.countDown(); GatedMediaStore.gate = null
    }

    private fun res(name: String) = javaClass.classLoader!!.getResourceAsStream(name)!!.readBytes()

    /**
     * On timeout the error lists every text in the tree, which shows what was on screen instead.
     */
    private fun await(text: String) = try {
        rule.waitUntil(120_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("「$text」没出现：" + rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .map { it.config.getOrNull(SemanticsProperties.Text) })
    }

    /**
     * single() fails if no node or several nodes contain the prefix, so the status line must be
     * unique; its text parts are joined into one string.
     */
    private fun status(prefix: String) = rule.onAllNodesWithText(prefix, substring = true)
        .fetchSemanticsNodes().single().config[SemanticsProperties.Text].joinToString()

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Restricts the match to nodes inside a dialog, so same-labelled buttons behind the dialog are
     * ignored.
     */
    private fun clickInDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    /** 回应系统的选文件/建文件界面 */
    private fun answer(uri: Uri) {
        val sa = shadowOf(rule.activity)
        // The request may be fired only after further frames, so idling and peeking repeat until
        // one is queued.
        rule.waitUntil(120_000) { rule.waitForIdle(); sa.peekNextStartedActivityForResult() != null }
        val req = sa.nextStartedActivityForResult
        sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** 建文件界面选中的位置：content:// 写进缓存目录里的 [name]（file:// 的写入流在 Robolectric 下打不开） */
    private fun answerCreate(name: String): File {
        val f = File(ctx.cacheDir, name)
        // The shadow resolver routes writes to this content Uri into f.
        val uri = Uri.parse("content://exp.test/$name")
        shadowOf(ctx.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(f) }
        answer(uri)
        return f
    }

    private fun open(name: String) {
        click("打开 PSD")
        answer(Uri.fromFile(File(ctx.cacheDir, name).apply { writeBytes(res("psd/$name")) }))
        await("已打开 $name")
    }

    /** 相册某集合的行，未发布的也算 */
    private fun rows(coll: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI): List<Uri> {
        // MATCH_INCLUDE also returns pending rows, so a started but unfinished insert still shows
        // up in the cancel checks.
        val args = Bundle().apply { putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_INCLUDE) }
        return ctx.contentResolver.query(coll, arrayOf("_id"), args, null)!!.use { c ->
            List(c.count) { c.moveToNext(); Uri.withAppendedPath(coll, c.getString(0)) }
        }
    }

    private fun bytes(u: Uri) = ctx.contentResolver.openInputStream(u)!!.use { it.readBytes() }

    /** 导出中卡在写相册时按 [cancel]，放行后应什么都没写 */
    private fun cancelDuringGalleryWrite(cancel: () -> Unit) {
        // Resets entered and arms a fresh one-shot latch before the export starts, so the wait
        // below reflects this export only.
        GatedMediaStore.entered = false
        GatedMediaStore.gate = CountDownLatch(1)
        clickInDialog("导出")
        rule.waitUntil(120_000) { rule.waitForIdle(); GatedMediaStore.entered }
        cancel()
        // The latch is released only after the cancel press, so the export resumes already
        // cancelled and is expected to leave no row and no export_tmp files.
        GatedMediaStore.gate!!.countDown(); GatedMediaStore.gate = null
        await("已取消导出，没有写入相册")
        // list() returns null when export_tmp does not exist, and that counts as empty.
        assertEquals(0, File(ctx.cacheDir, "export_tmp").list()?.size ?: 0)
    }

    @Test
    fun jpegAtCappedSizeToGalleryAndCancelWritesNothing() {
        open("exp-big.psd")
        click("导出图片")
        clickInDialog("JPEG")
        // Capping the 2200×1100 canvas to a long edge of 1080 keeps the 2:1 ratio and gives
        // 1080×540.
        clickInDialog("长边 1080")
        await("输出 1080×540")
        clickInDialog("导出")
        await("已保存到相册")
        assertTrue(status("已保存到"), status("已保存到").contains("1080×540 JPEG"))
        val o = BitmapFactory.Options()
        val b = bytes(rows().single()).let { BitmapFactory.decodeByteArray(it, 0, it.size, o) }
        assertEquals("image/jpeg", o.outMimeType)
        assertEquals(listOf(1080, 540), listOf(b.width, b.height))
        // Pixel (5,5) is transparent in the PSD, and JPEG has no alpha, so it must come out white.
        assertTrue(Color.blue(b.getPixel(5, 5)) > 245)        // 透明处铺白
        // The scale is 1080/2200 ≈ 0.491, so (245,196) maps back to about (499,399), inside the
        // red block.
        assertTrue(Color.red(b.getPixel(245, 196)) > 200 && Color.blue(b.getPixel(245, 196)) < 60)

        // 进度框里取消：相册里仍只有上面那一张
        click("导出图片")
        clickInDialog("PNG")
        cancelDuringGalleryWrite { rule.onNode(hasText("取消") and hasAnyAncestor(isDialog())).performClick() }
        // Only the earlier JPEG remains after the cancelled PNG export.
        assertEquals(1, rows().size)
    }

    @Test
    fun forcedTiledExportEqualsWholeRender() {
        // Forces the tiled path even at this size so it can be compared with a whole render below.
        PsdTextSession.forceTiles = true
        open("exp-big.psd")
        click("导出图片")
        // This time the cancel is the dialog's own 取消 button, pressed while the write is gated.
        cancelDuringGalleryWrite { clickInDialog("取消") }
        assertEquals(0, rows().size)

        click("导出图片")
        clickInDialog("导出")
        await("已保存到相册")
        val png = bytes(rows().single()).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // 别的格式或尺寸：按所选长边渲染后走导出控制器
        click("导出图片")
        clickInDialog("JPEG")
        clickInDialog("长边 1080")
        clickInDialog("导出")
        await("1080×540 JPEG")
        val o = BitmapFactory.Options()
        // rows()[1] relies on the JPEG being the second row inserted, after the PNG.
        val jpg = bytes(rows()[1]).let { BitmapFactory.decodeByteArray(it, 0, it.size, o) }
        assertEquals(listOf("image/jpeg", 1080, 540), listOf(o.outMimeType, jpg.width, jpg.height))
        assertTrue(Color.red(jpg.getPixel(245, 196)) > 200 && Color.blue(jpg.getPixel(245, 196)) < 60)
        PsdTextSession.forceTiles = false
        // Switched off before rendering, so the reference image takes the untiled path.
        val whole = PsdTextSession(PsdParser.parse(res("psd/exp-big.psd")), "exp-big.psd").render()
        assertEquals(listOf(2200, 1100), listOf(png.width, png.height))
        val a = IntArray(2200 * 1100).also { png.getPixels(it, 0, 2200, 0, 0, 2200, 1100) }
        val e = IntArray(2200 * 1100).also { whole.getPixels(it, 0, 2200, 0, 0, 2200, 1100) }
        // Every pixel of the tiled PNG must equal the whole render exactly.
        assertTrue(a.contentEquals(e))
        assertEquals(0, a[0])                                  // 透明保留
    }

    @Test
    fun layersZipHoldsOnePngPerVisibleLayer() {
        open("exp-big.psd")
        click("分层导出")
        val zip = answerCreate("out.zip")
        await("已存 ZIP")
        assertTrue(status("已存 ZIP"), status("已存 ZIP").contains("2 个文件"))
        val got = ZipInputStream(zip.inputStream()).use { z ->
            generateSequence { z.nextEntry }.map { en ->
                val b = z.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                "${en.name} ${b.width}×${b.height}"
            }.toList()
        }
        // Only the two visible layers are exported, each cropped to its bounds (blue 500×500, red
        // 600×400); numbering skips the hidden layer and the higher number comes first.
        assertEquals(listOf("02_蓝块.png 500×500", "01_红块.png 600×400"), got)
    }

    @Test
    fun savedPsdHasTheEdit() {
        // The replacement text needs a font, and copying it into the first font directory makes it
        // available as if the user had imported it.
        File(fontDirs(ctx)[0], "DejaVuSans.ttf").writeBytes(res("text-fonts/text-DejaVuSans.ttf"))
        open("text-basic.psd")
        rule.onAllNodesWithText("编辑")[0].performScrollTo().performClick()
        rule.onNode(hasText("Hello") and hasAnyAncestor(isDialog())).performTextReplacement("Wow")
        clickInDialog("确定")
        await("完成（改动")
        click("存 PSD")
        val out = answerCreate("saved.psd")
        await("已存 PSD")
        // The edited text layer is stored as a plain pixel layer, as the status names it and the
        // null text below confirms.
        assertTrue(status("已存 PSD"), status("已存 PSD").contains("存成普通像素图层：标题"))
        val back = PsdTextSession(PsdParser.parse(out.readBytes()), "saved.psd")
        // The layer count stays 5, so the edit replaced a layer instead of adding one.
        assertEquals(5, back.psd.layers.size)
        assertNull(back.psd.layers.single { it.name == "标题" }.text)
        // 与直接在会话里改字后的画面一致
        val s = PsdTextSession(PsdParser.parse(res("psd/text-basic.psd")), "text-basic.psd")
        s.replace(s.textLayers.first { it.layer.name == "标题" }, "Wow", AndroidTextReplacer(fontDirs(ctx)))
        val (x, y) = s.render() to back.render()
        // Compares the 200×120 canvas pixel by pixel, and fewer than 10 mismatches are allowed
        // after the save round trip.
        assertTrue((0 until 120).sumOf { r -> (0 until 200).count { c -> x.getPixel(c, r) != y.getPixel(c, r) } } < 10)
    }

    @Test
    fun animationDialogExportsGifAndMp4() {
        open("exp-anim.psd")
        click("帧动画 3 帧")
        // The dialog is ready once the third frame thumbnail exists.
        rule.waitUntil(60_000) { rule.onAllNodesWithContentDescription("第 3 帧").fetchSemanticsNodes().isNotEmpty() }
        // The first selectable option in the dialog picks the 320 px long edge, which the awaited
        // text confirms.
        rule.onAllNodes(isSelectable() and hasAnyAncestor(isDialog()))[0].performClick()
        await("长边 320 像素")
        clickInDialog("导出 GIF")
        await("GIF 已保存到")
        assertTrue(status("GIF 已保存到"), status("GIF 已保存到").contains("320×160 GIF，3 帧"))
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        reader.input = ImageIO.createImageInputStream(bytes(rows().single()).inputStream())
        // getNumImages(true) scans the whole stream, so all 3 frames must be present.
        assertEquals(3, reader.getNumImages(true))
        // 方块（缩到 0.8 倍）从 x 16..96 每帧右移 80
        val f = List(3) { reader.read(it) }
        // At 0.8 scale, frame 0's square spans x 16..96, so x 56 is red and x 216 shows background
        // blue; by frame 2 it has moved 160 to x 176..256, and the two checks swap.
        assertTrue(f[0].getRGB(56, 80) and 0xFF0000 > 0xC80000 && f[0].getRGB(216, 80) and 0xFF == 0xFF)
        assertTrue(f[2].getRGB(216, 80) and 0xFF0000 > 0xC80000 && f[2].getRGB(56, 80) and 0xFF == 0xFF)

        // Robolectric 的编码器原样传过 I420 帧：3 帧 + 末帧在结束时刻再写一次
        val frameBytes = 320 * 160 * 3 / 2
        // Registers an AVC encoder that copies each input buffer straight to output, so the file
        // size directly counts the frames written.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(frameBytes, frameBytes) { i, o -> o.put(i) })
        click("帧动画 3 帧")
        rule.onAllNodes(isSelectable() and hasAnyAncestor(isDialog()))[0].performClick()
        clickInDialog("导出 MP4")
        await("MP4 已保存到")
        assertTrue(status("MP4 已保存到"), status("MP4 已保存到").contains("320×160 MP4，3 帧"))
        // The video lands in the video collection, not the images one, and its size must be
        // exactly 4 × 76800 = 307200 bytes.
        assertEquals(4 * frameBytes, bytes(rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).single()).size)
    }
}
