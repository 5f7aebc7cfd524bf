/*
 * Runs a one-off benchmark of the export path when the broadcast arrives, on a background
 * coroutine. It first compares Exporter.estimateFileBytes with a real in-memory compress of two
 * synthetic bitmaps. It then exports a 4000x3000 synthetic image to the gallery under four
 * settings. Next it cancels exports during ENCODE and WRITE, then counts leftover temp files and
 * gallery rows. Each result line goes to logcat and to a list that is written to a file at the
 * end, and benchRows supplies the row ids that are deleted before finish is called.
 */
package com.talrito.app.export

import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CancellationException

import kotlin.random.Random

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * One-shot diagnostic benchmark for the export engine, driving the real export pipeline.
 *
 * Logcat: grep EXPBENCH   File: filesDir/exportbench.txt
 *
 * Writes benchmark files named "xtbench_*" into the gallery; the rows are listed and
 * deleted again at the end of the run.
 */
class ExportBenchReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns, until pending.finish is
        // called at the end of the coroutine.
        val pending = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            val lines = mutableListOf<String>()
            // Logs each line and also collects it, so the text file holds the same lines as
            // logcat.
            fun log(s: String) { Log.i("EXPBENCH", s); lines.add(s) }
            try {
                // ── selfcheck on synthetic sources (no gallery writes): estimate vs. real compressed size ──
                for ((label, bmp) in listOf(
                    "800x500" to synth(800, 500),
                    "sparse3000x2000" to sparse(3000, 2000)
                )) {
                    // The compress call below treats any format other than JPEG as PNG, so the
                    // default ExportSettings() case is compressed as PNG.
                    for (s in listOf(
                        ExportSettings(),
                        ExportSettings(format = ExportFormat.JPEG)
                    )) {
                        // Compress with the same alpha treatment as production
                        // (JPEG flattens onto jpegBackground).
                        var toCompress = bmp
                        // Drawing onto an opaque jpegBackground fills the transparent areas,
                        // mainly in the sparse source, with that colour before the lossy encode.
                        if (s.format == ExportFormat.JPEG) {
                            val flat = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
                            Canvas(flat).apply {
                                drawColor(s.jpegBackground)
                                drawBitmap(bmp, 0f, 0f, null)
                            }
                            toCompress = flat
                        }
                        val compressed = ByteArrayOutputStream()
                        toCompress.compress(
                            if (s.format == ExportFormat.JPEG) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG,
                            if (s.format == ExportFormat.JPEG) s.quality else 100, compressed
                        )
                        // t0 is taken after the compress, so the logged milliseconds time only the
                        // estimate. The ratio is est divided by the real size, done in Double: an
                        // est of 120000 against 100000 real bytes prints 1.20.
                        val t0 = System.nanoTime()
                        val est = Exporter.estimateFileBytes(bmp, s)
                        log("selfcheck $label ${s.format} est=$est bytes=${compressed.size()} ratio=${"%.2f".format(est.toDouble() / compressed.size())} ${(System.nanoTime() - t0) / 1_000_000}ms")
                    }
                }

                val src = synth(4000, 3000) // ~12MP gradient+noise: PNG stays large (hard case)
                log("src 4000x3000 avail=${ExportPlan.humanBytes(Exporter.availableBytes())}")

                // ── real export + check estimate ──
                val cases = listOf(
                    "png-orig" to ExportSettings(),
                    "jpeg92-orig" to ExportSettings(format = ExportFormat.JPEG),
                    "jpeg80-2048" to ExportSettings(
                        format = ExportFormat.JPEG, quality = 80,
                        size = ExportSize.MAX_2048
                    ),
                    "png-1080" to ExportSettings(size = ExportSize.MAX_1080),
                )
                for ((label, s) in cases) {
                    // t0 covers the estimate plus the export, while t1 times only the estimate.
                    val t0 = System.nanoTime()
                    val t1 = System.nanoTime()
                    val est = Exporter.estimateFileBytes(src, s)
                    // The rough figure comes from width, height and settings alone, next to the
                    // bitmap-based estimate from the line above.
                    log("$label estimate ${(System.nanoTime() - t1) / 1_000_000}ms rough=${ExportPlan.humanBytes(ExportPlan.estimateFileBytes(src.width, src.height, s))}")
                    // The "xtbench_" prefix is what benchRows matches later, so every bench export
                    // is found and deleted.
                    val r = Exporter.exportToGallery(ctx, src, "xtbench_$label", s)
                    val dt = (System.nanoTime() - t0) / 1_000_000
                    log("$label OK ${dt}ms est=${ExportPlan.humanBytes(est)} -> $r")
                }

                // ── cancel cleanup ──
                for (stage in listOf(ExportStage.ENCODE, ExportStage.WRITE)) {
                    // The progress callback completes started when the target stage is reported.
                    // For ENCODE this happens only after fraction passes 0.3, so the cancel lands
                    // mid-encode. Calling complete again on an already-completed deferred has no
                    // effect, so repeated progress reports are harmless.
                    val started = CompletableDeferred<Unit>()
                    val job = CoroutineScope(Dispatchers.Default).async {
                        Exporter.exportToGallery(ctx, src, "xtbench_cancel_${stage.name}", ExportSettings()) { p ->
                            if (p.stage == stage && (p.stage != ExportStage.ENCODE || p.fraction > 0.3f)) started.complete(Unit)
                        }
                    }
                    started.await() // wait until the target stage becomes observable
                    job.cancel()
                    // await throws CancellationException if the cancel took effect. If the export
                    // finished first, it returns normally and "NOT CANCELLED" is logged. Any other
                    // exception reaches the outer catch.
                    log("cancel@${stage.name}: ${try { job.await(); "NOT CANCELLED" } catch (e: CancellationException) { "cancelled" }}")
                }
                val tmpDir = File(ctx.cacheDir, Exporter.TMP_DIR)
                // listFiles returns null when the directory does not exist, which counts as 0.
                log("tmp files left: ${(tmpDir.listFiles() ?: emptyArray()).size}")
                val rows = benchRows(ctx)
                log("gallery xtbench rows: ${rows.joinToString { it.second }}")
                log("cancel rows left: ${rows.count { it.second.contains("cancel") }}")

                // ── cleanup (all bench export files) ──
                var del = 0
                // Each delete returns the number of rows removed, and these are summed. Pending
                // rows are included because benchRows returns them too.
                for ((id, _) in rows) {
                    del += ctx.contentResolver.delete(
                        ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id
                        ), null, null
                    )
                }
                log("deleted bench rows: $del")
            } catch (e: Throwable) {
                // Any failure is logged as a line, and the file write and finish below still run.
                log("ERROR $e")
            }
            // writeText replaces the previous run's file.
            File(ctx.filesDir, "exportbench.txt").writeText(lines.joinToString("\n"))
            pending.finish()
        }
    }

    /**
     * Fills a diagonal gradient from opaque pink to semi-transparent blue, then draws 3000 random
     * circles with radius 4 to 59 and alpha 60 to 255.
     */
    private fun synth(w: Int, h: Int): Bitmap {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val p = Paint()
        p.shader = LinearGradient(
            0f, 0f, w.toFloat(), h.toFloat(),
            Color.argb(255, 230, 80, 140),
            Color.argb(90, 20, 90, 200),
            Shader.TileMode.CLAMP
        )
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)
        // Clears the shader so the circles are drawn in their solid colour instead of the
        // gradient.
        p.shader = null
        // noise specks so PNG cannot trivially compress to tiny sizes
        val rnd = Random(42)
        repeat(3000) {
            p.color = Color.argb(rnd.nextInt(60, 256), rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256))
            c.drawCircle(rnd.nextInt(w).toFloat(), rnd.nextInt(h).toFloat(), rnd.nextInt(4, 60).toFloat(), p)
        }
        return b
    }

    /** Mostly-transparent layer with colored detail clustered around the center. */
    private fun sparse(w: Int, h: Int): Bitmap {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // The fixed seed makes the layer identical on every run.
        val rnd = Random(7)
        repeat(1500) {
            p.color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(80), rnd.nextInt(256))
            // Centres fall within 30–70% of the width and 35–65% of the height, with radius 3 to
            // 24. The rest of the new bitmap stays fully transparent.
            c.drawCircle(w * (0.3f + rnd.nextFloat() * 0.4f), h * (0.35f + rnd.nextFloat() * 0.3f),
                rnd.nextInt(3, 25).toFloat(), p)
        }
        return b
    }

    /** (id, display name plus "(pending)" marker) for all bench rows via MediaStore query, pending rows included. */
    private fun benchRows(ctx: Context): List<Pair<Long, String>> {
        val args = Bundle().apply {
            // In SQL LIKE, "_" and "%" are wildcards, so the pattern matches any name starting
            // with "xtbench" followed by at least one character.
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "_display_name LIKE ?")
            putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf("xtbench_%"))
            // Without MATCH_INCLUDE, rows still marked IS_PENDING would be hidden, and exports
            // left half-written by cancellation would be neither counted nor deleted.
            putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_INCLUDE)
        }
        val out = ArrayList<Pair<Long, String>>()
        // If query returns null, the list is returned empty.
        ctx.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.IS_PENDING),
            args, null
        )?.use { c ->
            while (c.moveToNext()) out.add(c.getLong(0) to (c.getString(1) + if (c.getInt(2) == 1) "(pending)" else ""))
        }
        return out
    }
}
