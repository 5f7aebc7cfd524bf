/*
 * Benchmarks each PSD/PSB file in the app's external "bench" folder when a broadcast arrives, and
 * writes one tab-separated row per file. For each file it times parsing, the first render, one
 * text edit and re-render, JPEG encoding, up to 40 layer thumbnails and, when needed, tiled PNG
 * output. It also tracks peak Java heap and native heap use. The table is rewritten to disk after
 * every file, and the shared PsdTextSession.forceTiles flag is set for the run and cleared
 * afterwards.
 */
package com.talrito.app.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Debug
import android.util.Log
import com.talrito.app.export.ExportFormat
import com.talrito.app.export.ExportSettings
import com.talrito.app.export.Exporter
import com.talrito.app.text.AndroidTextReplacer
import com.talrito.psd.PsdParser
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PerfBenchReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing "tiles" extra means false. The flag both forces tiling and chooses
        // perf_tiles.tsv over perf.tsv.
        val force = intent.getBooleanExtra("tiles", false)
        val only = intent.getStringExtra("only")
        // The benchmark runs in a fresh Default-dispatcher scope, so onReceive returns before any
        // file is processed.
        CoroutineScope(Dispatchers.Default).launch {
            val dir = File(ctx.getExternalFilesDir(null), "bench").apply { mkdirs() }
            val out = File(dir, if (force) "perf_tiles.tsv" else "perf.tsv")
            val rt = Runtime.getRuntime()
            // Every row must fill these 15 columns: 12 values from the timing block (or name, size
            // and ten blanks on failure), then peakMB, nativeMB and note.
            val rows = mutableListOf(
                "file\tsizeMB\tWxH\tlayers\ttiled\treduced\tparseMs\topenMs\teditMs\tjpegMs\tthumbsMs\ttiledPngMs\tpeakMB\tnativeMB\tnote"
            )
            fun log(s: String) { Log.i("PERFBENCH", s) }
            log("start maxHeap=${rt.maxMemory() shr 20}MB force=$force dir=$dir")
            // Used heap in MB; shr 20 divides by 1048576, so 52428800 bytes gives 50.
            fun used() = (rt.totalMemory() - rt.freeMemory()) shr 20
            PsdTextSession.forceTiles = force
            val fontDirs = fontDirs(ctx)
            val subst = AndroidTextReplacer(fontDirs).also {
                it.fonts.aliases.putAll(loadFontMap(ctx))
            }
            /** 当前文件的 Java 堆峰值（MB） */
            var peak = 0L
            fun sample() { peak = maxOf(peak, used()) }
            // Files are sorted smallest first, and a null "only" keeps all of them; otherwise only
            // names containing it are kept.
            val files = dir.listFiles { x ->
                x.name.lowercase().let { it.endsWith(".psd") || it.endsWith(".psb") }
            }!!.filter { only == null || only in it.name }.sortedBy { it.length() }
            for (f in files) {
                // Collecting garbage before each file makes the peak baseline reflect this file
                // rather than the previous one.
                System.gc(); Thread.sleep(200)
                peak = used()
                val r = mutableListOf<String>()
                // Any exception ends this file's timings, becomes an ERR note and lets the loop
                // continue.
                val note = runCatching {
                    var t = System.nanoTime()
                    val psd = PsdParser.parse(f.readBytes())
                    val parse = ms(t); sample()
                    val s = PsdTextSession(psd, f.name)
                    t = System.nanoTime()
                    var bmp = s.render(); sample()
                    val open = ms(t)
                    var edit = -1L
                    // Only the first visible text layer is edited; with none, edit stays -1.
                    s.textLayers.firstOrNull { !it.layer.hidden }?.let { e ->
                        t = System.nanoTime()
                        s.replace(e, "Test 123", subst)
                        bmp.recycle()
                        bmp = s.render(); sample()
                        edit = ms(t)
                    }
                    t = System.nanoTime()
                    // Encoding into NullOut times the encoder alone, with no storage writes.
                    Exporter.encodeTo(bmp, ExportSettings(ExportFormat.JPEG), NullOut); sample()
                    val jpeg = ms(t)
                    t = System.nanoTime()
                    // Counts thumbnails that are not null among the first 40 rows, sampling memory
                    // after each one.
                    val nThumb = s.layerRows.take(40).count { (s.thumb(it.layer) != null).also { sample() } }
                    val thumbs = ms(t)
                    var tiledPng = -1L
                    // The callback samples memory and returns true on every call.
                    if (s.reduced || force) {
                        t = System.nanoTime()
                        s.writeTiledPng(NullOut) { sample(); true }
                        tiledPng = ms(t)
                    }
                    val note = "thumbs=$nThumb/${minOf(40, s.layerRows.size)} bmp=${bmp.width}x${bmp.height}"
                    r += listOf(f.name, "%.1f".format(f.length() / 1048576.0),
                        "${psd.width}x${psd.height}", "${psd.layers.size}",
                        "${s.tiled}", "${s.reduced}", "$parse", "$open", "$edit", "$jpeg", "$thumbs", "$tiledPng")
                    bmp.recycle()
                    note
                }.getOrElse { e -> r += listOf(f.name, "%.1f".format(f.length() / 1048576.0)) + List(10) { "" }; "ERR ${e.javaClass.simpleName}: ${e.message?.take(80)}" }
                r += listOf(peak.toString(), (Debug.getNativeHeapAllocatedSize() shr 20).toString(), note)
                val line = r.joinToString("\t")
                // Rewriting the whole table after each file keeps finished rows on disk if a later
                // file stops the run.
                rows += line; log(line); out.writeText(rows.joinToString("\n") + "\n")
            }
            PsdTextSession.forceTiles = false
            log("done ${files.size} files -> $out")
        }
    }

    /**
     * Whole milliseconds since t; 2_500_000 ns gives 2.
     */
    fun ms(t: Long) = (System.nanoTime() - t) / 1_000_000

    /**
     * Discards every byte written to it.
     */
    private object NullOut : OutputStream() {
        override fun write(b: Int) {}
        override fun write(b: ByteArray, off: Int, len: Int) {}
    }
}
