/*
 * Benchmarks QR decoding when a broadcast arrives. A coroutine on the Default dispatcher walks the
 * png, jpg and jpeg images in qrtest in name order, loads each one and runs QrEngine.scan on it.
 * It logs one tab-separated line per image, and any throw becomes an ERROR line while the loop
 * carries on. All lines plus a total are then written to result.txt.
 */
package com.talrito.app.qr

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 对 filesDir/qrtest/ 下全部图片跑 QrEngine.scan，逐张打印耗时+结果，
 * 并汇总为 OK/total。结果写到 filesDir/qrtest/result.txt 同时 logcat(Tag=QRBENCH) 输出。
 */
class QrBenchReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns, until finish is called at the
        // end of the coroutine.
        val pending = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            val dir = File(ctx.filesDir, "qrtest")
            val lines = mutableListOf<String>()
            var ok = 0
            var n = 0
            // listFiles gives null for a missing folder, so the run then reports TOTAL 0/0.
            dir.listFiles().orEmpty()
                .filter { it.extension.lowercase() in setOf("png", "jpg", "jpeg") }
                .sortedBy { it.name }
                .forEach { f ->
                    n++
                    val t0 = System.nanoTime()
                    val line = try {
                        val b = loadBitmap(ctx, Uri.fromFile(f))
                        val r: QrScan = QrEngine.scan(b)
                        // The time covers both loading the bitmap and scanning it, truncated to
                        // whole milliseconds.
                        val ms = (System.nanoTime() - t0) / 1_000_000
                        // An image counts as OK when scan returns at least one text.
                        if (r.texts.isNotEmpty()) ok++
                        val verdict =
                            if (r.texts.isNotEmpty()) "OK" else "FAIL"
                        "${f.name}\t$verdict\t${ms}ms\t${b.width}x${b.height}\t${r.texts.size}\t${r.texts.joinToString(" | ") { it.take(40) }}"
                    } catch (e: Throwable) {
                        "${f.name}\tERROR\t${e}"
                    }
                    Log.i("QRBENCH", line)
                    lines += line
                }
            val sum = "TOTAL $ok/$n"
            Log.i("QRBENCH", sum)
            lines += sum
            // Overwrites the previous run. Its .txt extension keeps it out of the scanned set; the
            // folder is created when it is missing.
            dir.mkdirs()
            File(dir, "result.txt").writeText(lines.joinToString("\n"))
            pending.finish()
        }
    }
}
