/*
 * Runs the gallery exports under Robolectric with native graphics, against a fake media provider
 * that is registered before each test. The tests check the saved files' formats and sizes, the
 * memory check made before any work starts, size estimates, GIF and MP4 animations, and the
 * benchmark receiver's report. After a cancel or a failure, the tests require that no file is left
 * in cacheDir/export_tmp and no row is left in the media collections.
 */
package com.talrito.app.export

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.media.MediaFormat
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.talrito.app.FakeMediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportGalleryTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    @Before
    fun media() {
        // Registering the provider under the "media" authority makes ContentResolver calls on
        // MediaStore URIs reach FakeMediaStore.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
    }

    /** Item uris of a collection, pending rows included. */
    private fun rows(coll: Uri = images): List<Uri> {
        // MATCH_INCLUDE also returns pending rows, so an insert left unpublished by a cancelled
        // export still counts as a leftover.
        val args = Bundle().apply { putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_INCLUDE) }
        return ctx.contentResolver.query(coll, arrayOf("_id"), args, null)!!.use { c ->
            List(c.count) { c.moveToNext(); Uri.withAppendedPath(coll, c.getString(0)) }
        }
    }

    private fun bytes(u: Uri) = ctx.contentResolver.openInputStream(u)!!.use { it.readBytes() }
    /**
     * Returns 0 when the directory does not exist, because list() then gives null.
     */
    private fun tmpLeft() = File(ctx.cacheDir, "export_tmp").list()?.size ?: 0

    /** Gradient with random translucent dots: neither flat nor pure noise. */
    private fun picture(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { b ->
        val c = Canvas(b)
        val p = Paint()
        p.shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), Color.RED, Color.argb(90, 0, 0, 255), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)
        p.shader = null
        // The fixed seed makes every run draw the same dots. The count is w × h / 2000, so a 1200
        // × 900 picture gets 540 dots.
        val r = Random(1)
        repeat(w * h / 2000) {
            p.color = Color.argb(r.nextInt(60, 256), r.nextInt(256), r.nextInt(256), r.nextInt(256))
            c.drawCircle(r.nextInt(w).toFloat(), r.nextInt(h).toFloat(), r.nextInt(3, 30).toFloat(), p)
        }
    }

    @Test
    fun controllerSavesJpegOnBackgroundAtCappedSize() = runBlocking {
        // Capping 1600 × 800 at 1080 scales by 0.675 to give 1080 × 540. The output centre (540,
        // 270) maps back to (800, 400), which lies inside the red square.
        val src = Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888)   // transparent, red square in the middle
        Canvas(src).drawRect(600f, 200f, 1000f, 600f, Paint().apply { color = Color.RED })
        val done = CompletableDeferred<String>()
        val c = ExportController(this)
        c.start(ctx, src, "t", ExportSettings(ExportFormat.JPEG, size = ExportSize.MAX_1080)) { done.complete(it) }
        // start must return before the work finishes, so the controller still reports itself as
        // running.
        assertTrue(c.running)
        val msg = done.await()
        assertTrue(msg, msg.startsWith("已保存到相册 Pictures/修图/t_") && msg.contains("1080×540 JPEG"))
        // the default query hides pending rows: the row must have been published
        val u = ctx.contentResolver.query(images, arrayOf("_id"), null, null, null)!!.use { it.moveToNext(); Uri.withAppendedPath(images, it.getString(0)) }
        val o = BitmapFactory.Options()
        val b = bytes(u).let { BitmapFactory.decodeByteArray(it, 0, it.size, o) }
        assertEquals("image/jpeg", o.outMimeType)
        assertEquals(listOf(1080, 540), listOf(b.width, b.height))
        // The corner pixel is transparent in the source, and JPEG has no alpha, so the transparent
        // area is expected to come out white.
        assertTrue(Color.red(b.getPixel(5, 5)) > 245 && Color.blue(b.getPixel(5, 5)) > 245)    // white, not black
        assertTrue(Color.red(b.getPixel(540, 270)) > 230 && Color.green(b.getPixel(540, 270)) < 30)
        assertEquals(0, tmpLeft())
    }

    @Test
    fun planTooBigForMemoryThrowsBeforeAnyWork() = runBlocking {
        // 1 byte a pixel and never touched, so it costs no real memory; the JPEG plan needs 4 bytes a pixel more
        val huge = Bitmap.createBitmap(40_000, 40_000, Bitmap.Config.ALPHA_8)
        // Counts progress callbacks. Zero calls proves that the size check throws before any stage
        // begins.
        var stages = 0
        try {
            Exporter.exportToGallery(ctx, huge, "big", ExportSettings(ExportFormat.JPEG)) { stages++ }
            fail()
        } catch (e: ExportTooLarge) {
            assertTrue(e.message!!.startsWith("需要约 "))
        }
        assertEquals(0, stages)
        assertEquals(0, tmpLeft())
        assertEquals(0, rows().size)
    }

    @Test
    fun cancelInEncodeOrWriteLeavesNoTempFileAndNoRow() = runBlocking {
        val src = picture(1500, 1000)
        // Each pass cancels after progress passes 20% of encoding or 80% of writing. Both passes
        // then expect no temp file and no row.
        for ((stage, after) in listOf(ExportStage.ENCODE to 0.2f, ExportStage.WRITE to 0.8f)) {
            // Running on Default keeps the export off the runBlocking thread. The cancel() in the
            // callback cancels this launched job.
            val job = launch(Dispatchers.Default) {
                Exporter.exportToGallery(ctx, src, "c", ExportSettings()) { p ->
                    if (p.stage == stage && p.fraction > after) cancel()
                }
            }
            job.join()
            assertTrue(stage.name, job.isCancelled)
            assertEquals(0, tmpLeft())
            assertEquals(0, rows().size)
        }
    }

    @Test
    fun estimateIsCloseToEncodedSize() {
        val src = picture(1200, 900)
        for (s in listOf(ExportSettings(), ExportSettings(ExportFormat.JPEG), ExportSettings(size = ExportSize.MAX_1080))) {
            val real = ByteArrayOutputStream().also { Exporter.encodeTo(src, s, it) }.size()
            // no whole-picture shortcut: sampled blocks extrapolated
            val ratio = Exporter.estimateFileBytes(src, s, wholeMaxPixels = 0L).toDouble() / real
            assertTrue("$s $ratio", ratio in 0.75..1.33)
        }
    }

    @Test
    fun animationsToGalleryAsGifAndMp4() = runBlocking {
        val colors = intArrayOf(Color.RED, Color.GREEN, Color.BLUE)
        // Frame i is a solid 40 × 30 bitmap in colors[i], so each of the three frames is
        // different.
        val frame = { i: Int -> Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(colors[i]) } }
        val gif = AnimExport.export(ctx, AnimExport.Kind.GIF, "a", 3, { 10 }, 0, frame) {}
        assertTrue(gif, gif.contains("40×30 GIF，3 帧"))
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        reader.input = ImageIO.createImageInputStream(bytes(rows().single()).inputStream())
        assertEquals(3, reader.getNumImages(true))
        // Robolectric's codec passes each I420 frame (40×30×1.5 bytes) through; its muxer writes the samples as they come
        val frameBytes = 40 * 30 * 3 / 2
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(frameBytes, frameBytes) { i, o -> o.put(i) })
        val mp4 = AnimExport.export(ctx, AnimExport.Kind.MP4, "a", 3, { 10 }, 0, frame) {}
        assertTrue(mp4, mp4.startsWith("相册 Movies/修图/a_") && mp4.contains("40×30 MP4，3 帧"))
        val video = bytes(rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).single())
        // 4 × 1800 = 7200 bytes.
        assertEquals(4 * frameBytes, video.size)     // 3 frames + the last one again at its end time
        // Under BT.601 limited range, Y = 16 + 65.481 × 1 ≈ 81.5, which rounds to 82.
        assertEquals(82, video[0].toInt() and 0xFF)   // Y of pure red
        assertEquals(0, tmpLeft())
    }

    @Test
    fun benchReceiverWritesItsReport() {
        ctx.sendBroadcast(Intent().setComponent(ComponentName(ctx, ExportBenchReceiver::class.java)))
        // Idling the main looper delivers the broadcast. The report file can still appear later,
        // so the test polls for it.
        shadowOf(Looper.getMainLooper()).idle()
        val f = File(ctx.filesDir, "exportbench.txt")
        val t0 = System.currentTimeMillis()
        // Polls every 200 ms for up to 600,000 ms, which is ten minutes.
        while (!f.exists() && System.currentTimeMillis() - t0 < 600_000) Thread.sleep(200)
        val t = f.readText()
        // A cancel at WRITE can come after the last chunk is copied; then its row is final and the bench deletes it.
        val late = if (t.contains("cancel@WRITE: NOT CANCELLED")) 1 else 0
        for (s in listOf("selfcheck 800x500 PNG", "selfcheck sparse3000x2000 JPEG", "png-orig OK", "png-1080 OK",
            "cancel@ENCODE: cancelled", "tmp files left: 0", "cancel rows left: $late", "deleted bench rows: ${4 + late}")) {
            assertTrue("$s\n$t", t.contains(s))
        }
        // After the benchmark has cleaned up, even pending rows must be gone.
        assertEquals(0, rows().size)
    }
}
