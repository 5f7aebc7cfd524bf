/*
 * Exporter scales a bitmap to the output size, flattens transparency onto a background colour when
 * the format has no alpha, compresses it, and places the result in the shared gallery.
 * exportToGallery checks memory first, then encodes into a temp file under the cache dir through a
 * stream that counts bytes and checks cancellation, then hands the file to writeGallery.
 * writeGallery copies it in chunks, either into a pending MediaStore row on Q and later or
 * straight into the public directory with a media scan. estimateFileBytes predicts encoded size
 * with the same compress call into a counting sink, and exportToGallery uses it to scale encode
 * progress. Progress runs 0–0.15 for prepare and scale, 0.15–0.80 for encode, and 0.80–1.0 for
 * write.
 */
package com.talrito.app.export

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FilterOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 导出：缩放 → 压缩 → 写入相册（Android 10+ 走 MediaStore IS_PENDING，
 * 临时文件流式拷贝；低版本直写公共目录并通知媒体扫描）。
 */
object Exporter {
    /**
     * Subfolder name under Pictures or Movies, used both in RELATIVE_PATH and in the returned
     * description.
     */
    const val ALBUM = "修图"
    /**
     * Subdirectory of cacheDir holding encode temp files; cleanupTemp empties it.
     */
    internal const val TMP_DIR = "export_tmp"

    /** 可用内存（堆剩余 + 未申请的堆上限）字节数。 */
    fun availableBytes(): Long {
        val r = Runtime.getRuntime()
        // Used heap is total minus free, and what remains is max minus used. For example, max 512
        // MB, total 200, free 50 gives 512 − 150 = 362 MB.
        return r.maxMemory() - (r.totalMemory() - r.freeMemory())
    }

    /**
     * 编码字节数的**采样外推**：与导出使用同一缩放口径和真实 `compress`。
     * 输出像素不超过 [wholeMaxPixels] 时整图编码计数；否则按采样网格取若干
     * 块拼成马赛克编码，扣除文件头后按面积外推到整图。
     */
    fun estimateFileBytes(
        src: Bitmap, s: ExportSettings,
        wholeMaxPixels: Long = 1_048_576L, maxBlocks: Int = 1024
    ): Long {
        val (ow, oh) = ExportPlan.outputSize(src.width, src.height, s.size)
        // Source pixels per output pixel on each axis; a 4000-wide source exported at 2000 gives
        // 2.0.
        val scaleX = src.width.toDouble() / ow
        val scaleY = src.height.toDouble() / oh
        val fmt = if (s.format == ExportFormat.PNG) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        // JPEG quality is clamped, so 40 becomes 60; PNG is lossless and always gets 100.
        val quality = if (s.format == ExportFormat.PNG) 100 else s.quality.coerceIn(60, 100)
        // The same flatten rule as encodeTo and exportToGallery, so the estimate encodes the
        // pixels that will really be written.
        val flatten = !s.format.alpha && src.hasAlpha()
        fun enc(b: Bitmap): Long {
            val sink = CountingSink()
            b.compress(fmt, quality, sink)
            return sink.n
        }
        // Maps an output-space rectangle back to source pixels and draws it filtered into a fresh
        // tile, on the background colour when flattening.
        fun tile(x: Int, y: Int, w: Int, h: Int): Bitmap {
            val t = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(t)
            if (flatten) c.drawColor(s.jpegBackground)
            val sx = (x * scaleX).toInt()
            val sy = (y * scaleY).toInt()
            // The +1 floor keeps the source rect at least one pixel wide when upscaling; with x=0,
            // w=1, scaleX=0.5, the product truncates to 0, so ex becomes 1. The end is then
            // clamped to the source bounds.
            val ex = (sx + 1).coerceAtLeast(((x + w) * scaleX).toInt()).coerceAtMost(src.width)
            val ey = (sy + 1).coerceAtLeast(((y + h) * scaleY).toInt()).coerceAtMost(src.height)
            c.drawBitmap(src, Rect(sx, sy, ex, ey), Rect(0, 0, w, h), Paint(Paint.FILTER_BITMAP_FLAG))
            return t
        }
        // 输出足够小时直接整图编码计数
        if (ow.toLong() * oh <= wholeMaxPixels) {
            val whole = tile(0, 0, ow, oh)
            return try { enc(whole) } finally { whole.recycle() }
        }
        // 用 8×8 纯色位图的编码大小近似文件头开销，从马赛克编码结果中扣除
        val header = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
            .also { it.eraseColor(if (flatten) s.jpegBackground else 0) }
            .let { try { enc(it) } finally { it.recycle() } }
        val (gw, gh) = ExportPlan.sampleGrid(ow, oh, maxBlocks = maxBlocks)
        val rects = ExportPlan.sampleRects(ow, oh, maxBlocks = maxBlocks)
        // Every block is drawn at the first rect's width and height, so the mosaic is exactly
        // gw·tw by gh·th.
        val tw = rects[0][2]; val th = rects[0][3]
        val mosaic = Bitmap.createBitmap(gw * tw, gh * th, Bitmap.Config.ARGB_8888)
        // 无论成功与否都回收马赛克位图
        return try {
            val c = Canvas(mosaic)
            if (flatten) c.drawColor(s.jpegBackground)
            val paint = Paint(Paint.FILTER_BITMAP_FLAG)
            val sr = Rect(); val dr = Rect()
            rects.forEachIndexed { i, r ->
                val sx = (r[0] * scaleX).toInt()
                val sy = (r[1] * scaleY).toInt()
                sr.set(
                    sx, sy,
                    (sx + 1).coerceAtLeast(((r[0] + tw) * scaleX).toInt()).coerceAtMost(src.width),
                    (sy + 1).coerceAtLeast(((r[1] + th) * scaleY).toInt()).coerceAtMost(src.height)
                )
                // Blocks are laid out row-major: with gw=4, i=6 lands at column 2, row 1.
                val dx = (i % gw) * tw; val dy = (i / gw) * th
                dr.set(dx, dy, dx + tw, dy + th)
                c.drawBitmap(src, sr, dr, paint)
            }
            // Header cost is removed before area scaling, so it is not multiplied by the
            // extrapolation factor, and it is clamped so a tiny mosaic never yields a negative
            // body.
            val body = (enc(mosaic) - header).coerceAtLeast(0L)
            ExportPlan.extrapolate(
                sampleBytes = body,
                sampleArea = mosaic.width.toLong() * mosaic.height,
                headerBytes = header,
                fullArea = ow.toLong() * oh
            )
        } finally {
            mosaic.recycle()
        }
    }

    /**
     * Writes one encoded image to a caller-owned stream, which is left open, and returns the
     * output width and height. Only bitmaps it allocates are recycled, never src. A false compress
     * result throws IllegalStateException.
     */
    fun encodeTo(src: Bitmap, s: ExportSettings, out: OutputStream): Pair<Int, Int> {
        val (w, h) = ExportPlan.outputSize(src.width, src.height, s.size)
        var scaled: Bitmap? = null
        var bg: Bitmap? = null
        try {
            var b: Bitmap = src
            if (w != src.width || h != src.height) {
                b = Bitmap.createScaledBitmap(src, w, h, true); scaled = b
            }
            // JPEG 无透明：铺底色，避免透明处变黑
            if (!s.format.alpha && b.hasAlpha()) {
                val flat = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                bg = flat
                Canvas(flat).also {
                    it.drawColor(s.jpegBackground)
                    it.drawBitmap(b, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
                }
                b = flat
            }
            val fmt = if (s.format == ExportFormat.PNG) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            val q = if (s.format == ExportFormat.PNG) 100 else s.quality.coerceIn(60, 100)
            val ok = b.compress(fmt, q, out)
            check(ok) { "编码失败" }
            return w to h
        } finally {
            scaled?.recycle(); bg?.recycle()
        }
    }

    /** 清理上次中断遗留的临时文件；返回清理数量。 */
    fun cleanupTemp(ctx: Context): Int {
        var n = 0
        // A missing directory gives null from listFiles and a count of 0; only files that actually
        // delete are counted.
        File(ctx.cacheDir, TMP_DIR).listFiles()?.forEach { if (it.delete()) n++ }
        return n
    }

    /**
     * 缩放+编码到临时文件，再写入相册并同步入画廊；返回落库说明。
     * 预计内存不足时抛出 [ExportTooLarge]。
     */
    suspend fun exportToGallery(
        ctx: Context,
        src: Bitmap,
        baseName: String,
        s: ExportSettings,
        onProgress: (ExportProgress) -> Unit = {}
    ): String = withContext(Dispatchers.IO) {
        // The memory check runs before any bitmap is allocated, so an oversized request fails fast
        // with ExportTooLarge.
        val need = ExportPlan.extraBytes(src.width, src.height, s)
        val avail = availableBytes()
        if (!ExportPlan.fits(need, avail))
            throw ExportTooLarge(
                "需要约 ${ExportPlan.humanBytes(need)} 内存，当前可用 " +
                    "${ExportPlan.humanBytes(avail)}；请选更小的尺寸"
            )
        onProgress(ExportProgress(ExportStage.PREPARE, 0f))
        // This is the IO context including its Job, so ensureActive here throws
        // CancellationException once the caller cancels.
        val job = currentCoroutineContext()
        // Locale.US keeps the timestamp in ASCII digits whatever the device locale.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val name = ExportPlan.fileName(baseName, stamp, s.format)
        var scaled: Bitmap? = null
        var bg: Bitmap? = null
        // The temp file is created before the try, and the finally deletes it on success, failure
        // and cancellation alike.
        val tmp = File.createTempFile("exp_", "." + s.format.ext, File(ctx.cacheDir, TMP_DIR).apply { mkdirs() })
        try {
            onProgress(ExportProgress(ExportStage.SCALE, 0.05f))
            var b: Bitmap = src
            val (w, h) = ExportPlan.outputSize(src.width, src.height, s.size)
            if (w != src.width || h != src.height) {
                scaled = Bitmap.createScaledBitmap(src, w, h, true)
                b = scaled
            }
            if (!s.format.alpha && b.hasAlpha()) {
                val flat = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                bg = flat
                Canvas(flat).also {
                    it.drawColor(s.jpegBackground)
                    it.drawBitmap(b, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
                }
                b = flat
            }
            job.ensureActive()
            onProgress(ExportProgress(ExportStage.ENCODE, 0.15f))
            // 编码进度按预估字节数折算，仅作软估计
            val estimate = estimateFileBytes(b, s.copy(size = ExportSize.ORIGINAL), 0L, ExportPlan.ENCODE_BLOCKS).coerceAtLeast(1L)
            tmp.outputStream().buffered(65536).use { fos ->
                val counted = CancellableOutput(fos, job) { n ->
                    onProgress(ExportProgress(ExportStage.ENCODE, 0.15f + 0.65f * (n.toFloat() / estimate).coerceAtMost(0.98f)))
                }
                val fmt = if (s.format == ExportFormat.PNG) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                val ok = b.compress(fmt, if (s.format == ExportFormat.PNG) 100 else s.quality.coerceIn(60, 100), counted)
                // Checked again after compress, so a cancellation takes precedence over the
                // false-result check.
                job.ensureActive()
                check(ok) { "编码失败" }
                // Pushes the 64 KB buffer into the file before use closes it.
                counted.flush()
            }
            // Intermediates are freed before the gallery copy to lower peak memory; nulling them
            // stops the finally from recycling twice.
            scaled?.recycle(); scaled = null
            bg?.recycle(); bg = null
            job.ensureActive()
            onProgress(ExportProgress(ExportStage.WRITE, 0.80f))

            writeGallery(ctx, tmp, name, s.format.mime, job) { p ->
                onProgress(ExportProgress(ExportStage.WRITE, 0.80f + 0.20f * p))
            }
            onProgress(ExportProgress(ExportStage.DONE, 1.0f))
            "相册 Pictures/$ALBUM/$name（${w}×${h} ${s.format.title}，${ExportPlan.humanBytes(tmp.length())}）"
        } finally {
            scaled?.recycle(); bg?.recycle(); tmp.delete()
        }
    }

    /**
     * 写入一个已合成的文件，经同一套 IS_PENDING 流程入相册；返回落库说明。
     */
    fun saveFileToGallery(
        ctx: Context, file: File, name: String, mime: String, video: Boolean = false,
        job: CoroutineContext = EmptyCoroutineContext,
    ): String {
        // ensureActive on a context with no Job does nothing, so without [job] this copy cannot be
        // cancelled; with it, cancelling stops the copy and deletes the row.
        writeGallery(ctx, file, name, mime, job, video) {}
        return "相册 ${if (video) "Movies" else "Pictures"}/$ALBUM/$name"
    }

    /** 把临时文件拷入相册（Q+ IS_PENDING 流程；低于 Q 走直写目录）。 */
    private fun writeGallery(
        ctx: Context, tmp: File, name: String, mime: String,
        job: CoroutineContext, video: Boolean = false,
        progress: (Float) -> Unit
    ) {
        // A floor of 1 avoids dividing by zero for an empty file.
        val total = tmp.length().coerceAtLeast(1L)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = ctx.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH,
                    (if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) + "/" + ALBUM)
                // A pending row stays hidden from other apps until IS_PENDING is cleared after the
                // copy.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri = resolver.insert(
                if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            ) ?: error("无法在相册创建文件")
            try {
                resolver.openOutputStream(uri)?.use { out ->
                    copyFile(tmp, job, progress, total, out)
                } ?: error("无法写入相册")
                values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            } catch (t: Throwable) {
                // Any failure, including cancellation inside copyFile, removes the half-written
                // row before rethrowing.
                resolver.delete(uri, null, null); throw t
            }
        } else {
            // Below Q the file is written directly into the public folder. A partial file is
            // deleted on failure, and the media scan runs only after a complete copy.
            val dir = File(Environment.getExternalStoragePublicDirectory(
                if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
            ), ALBUM).apply { mkdirs() }
            val f = File(dir, name)
            try {
                f.outputStream().use { fos -> copyFile(tmp, job, progress, total, fos) }
            } catch (t: Throwable) { f.delete(); throw t }
            MediaScannerConnection.scanFile(ctx, arrayOf(f.path), arrayOf(mime), null)
        }
    }

    /** 分块拷贝临时文件到输出流，每块检查作业活性、上报进度。 */
    private fun copyFile(tmp: File, job: CoroutineContext, progress: (Float) -> Unit, total: Long, out: OutputStream) {
        tmp.inputStream().use { fis ->
            val buf = ByteArray(64 * 1024)
            var done = 0L
            while (true) {
                val n = fis.read(buf); if (n < 0) break
                // Cancellation is checked before each 64 KB write, so at most one chunk is written
                // after cancel.
                job.ensureActive(); out.write(buf, 0, n)
                // Reports the fraction of total bytes copied, reaching 1.0 at the end of the file.
                done += n; progress(done.toFloat() / total)
            }
        }
    }

    /** 写入时累计字节数并回报、写入时响应协程取消的透传流。 */
    private class CancellableOutput(
        out: OutputStream, private val job: CoroutineContext,
        private val onBytes: (Long) -> Unit
    ) : FilterOutputStream(out) {
        /**
         * Running total of bytes passed through. Only array writes report it, and overriding the
         * three-argument write avoids FilterOutputStream's default byte-by-byte loop.
         */
        private var n = 0L
        override fun write(b: Int) { job.ensureActive(); out.write(b); n++ }
        override fun write(b: ByteArray, off: Int, len: Int) {
            job.ensureActive(); out.write(b, off, len); n += len; onBytes(n)
        }
    }

    /** 只度量字节数的零拷贝汇（[estimateFileBytes] 的码率采样用）。 */
    private class CountingSink : OutputStream() {
        /**
         * Bytes are discarded; only their count is kept for the size estimate.
         */
        var n = 0L
        override fun write(b: Int) { n++ }
        override fun write(b: ByteArray, off: Int, len: Int) { n += len }
    }
}
