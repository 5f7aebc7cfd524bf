/*
 * Encodes frames from render into a GIF or MP4 temp file under the cache export folder, saves it
 * to the gallery through Exporter.saveFileToGallery, and returns a summary with size, frame count
 * and file size. Cancellation is checked before every frame and again before saving. Any failure
 * deletes the temp file and rethrows.
 */
package com.talrito.app.export

import android.content.Context
import android.graphics.Bitmap
import com.talrito.psd.GifWriter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * gif/mp4 动画导出。调用方给：
 *   render(i)      生第 i 帧位图——该位图由本函数 recycle，调用方不得复用；
 *   onProgress(n)  每出好一帧报一次；
 *   delayCs(i)     第 i 帧显示百分之几秒。
 * GIF 边编边写；MP4 经 Mp4Writer 写入临时文件。产物经 Exporter.saveFileToGallery 落相册。
 * 返回供 toast 的结果说明。
 */
object AnimExport {
    enum class Kind(
        val ext: String, val mime: String, val title: String,
    ) { GIF("gif", "image/gif", "GIF"), MP4("mp4", "video/mp4", "MP4") }

    suspend fun export(
        ctx: Context,
        kind: Kind,
        baseName: String,
        count: Int,
        delayCs: (Int) -> Int,
        loop: Int,
        render: (Int) -> Bitmap,
        onProgress: (Int) -> Unit,
    ): String {
        // Captured so that ensureActive can stop the loops with CancellationException once the
        // calling coroutine is cancelled.
        val job = coroutineContext
        val tmp = File(ctx.cacheDir, Exporter.TMP_DIR).apply { mkdirs() }
            .let { File.createTempFile("anim_", ".${kind.ext}", it) }
        try {
            // Output size comes from the first frame; with count 0 both stay 0 in the summary.
            var w = 0
            var h = 0
            when (kind) {
                // GIF 一遍边编码边写入
                Kind.GIF -> tmp.outputStream().buffered(65536).use { out ->
                    var gw: GifWriter? = null
                    for (i in 0 until count) {
                        job.ensureActive()
                        val b = render(i)
                        if (gw == null) {
                            gw = GifWriter(out, b.width, b.height, loop)
                            w = b.width; h = b.height
                        }
                        val px = IntArray(b.width * b.height)
                        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
                        b.recycle()
                        gw.addFrame(px, delayCs(i))
                        onProgress(i + 1)
                    }
                    gw?.finish()
                }
                Kind.MP4 -> {
                    var mw: Mp4Writer? = null
                    var pendingUs = 0L
                    var prev: Bitmap? = null
                    try {
                        for (i in 0 until count) {
                            job.ensureActive()
                            val b = render(i)
                            if (mw == null) {
                                mw = Mp4Writer(tmp, b.width, b.height)
                                w = mw.width; h = mw.height
                            }
                            // Frame i is stamped with the sum of the earlier frames' delays. For
                            // delays of 10 and 20 cs, the frames land at 0 and 100000 µs and the
                            // closing repeat at 300000 µs.
                            mw.addFrame(b, pendingUs)
                            // 百分之一秒 → 微秒
                            pendingUs += delayCs(i) * 10000L
                            // The previous bitmap is recycled only after the next one is written,
                            // because the last bitmap must stay alive for the closing repeat.
                            prev?.recycle()
                            prev = b
                            onProgress(i + 1)
                        }
                        // 末帧在结束时间戳再写一次，保住末帧的停留时长
                        val last = prev
                        if (last != null) mw?.addFrame(last, pendingUs)
                        mw?.finish()
                    } catch (e: Throwable) {
                        // On failure the writer is released rather than finished, and the held
                        // bitmap is recycled before the error reaches the outer handler that
                        // deletes the temp file.
                        mw?.release()
                        prev?.recycle()
                        throw e
                    }
                    prev?.recycle()
                }
            }
            job.ensureActive()
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val name = "${baseName}_$stamp.${kind.ext}"
            val where = Exporter.saveFileToGallery(ctx, tmp, name, kind.mime, kind == Kind.MP4)
            // The length is read before the delete, because it is reported in the summary.
            val bytes = tmp.length()
            tmp.delete()
            return "$where（${w}×${h} ${kind.title}，$count 帧，${ExportPlan.humanBytes(bytes)}）"
        } catch (e: Throwable) {
            tmp.delete()
            throw e
        }
    }
}
