/*
 * Fires the performance benchmark receiver by explicit component and checks its TSV report. Two
 * copies of the same PSD are placed in the bench folder under external files, and the main looper
 * is idled so the broadcast is delivered. The test then polls perf.tsv until it has a header plus
 * two rows or two minutes pass.
 */
package com.talrito.app.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PerfBenchReceiverTest {
    @Test
    fun broadcastWritesOneRowPerPsd() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val dir = File(ctx.getExternalFilesDir(null), "bench").apply { mkdirs() }
        val psd = javaClass.classLoader!!.getResourceAsStream("psd/text-basic.psd")!!.readBytes()
        File(dir, "a.psd").writeBytes(psd)
        File(dir, "b.psd").writeBytes(psd)
        // 按 am broadcast -n 的方式：显式指定清单里登记的接收器
        ctx.sendBroadcast(Intent().setComponent(ComponentName(ctx, PerfBenchReceiver::class.java)))
        // With the default paused looper, the broadcast is delivered only once the main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle()
        val out = File(dir, "perf.tsv")
        val end = System.currentTimeMillis() + 120_000
        // Three lines mean the header plus one row per PSD; a partly written file keeps the loop
        // waiting.
        while ((!out.exists() || out.readLines().size < 3) && System.currentTimeMillis() < end) Thread.sleep(200)
        val rows = out.readLines().map { it.split('\t') }
        assertEquals("file", rows[0][0])
        // Rows are sorted before comparing, so the receiver may handle the files in any order.
        assertEquals(listOf("a.psd", "b.psd"), rows.drop(1).map { it[0] }.sorted())
        for (r in rows.drop(1)) {
            // Each row has 15 tab-separated columns: column 2 holds the canvas size of
            // text-basic.psd, column 8 a non-negative number and the last a thumbs= field.
            assertEquals(15, r.size)
            assertEquals("200x120", r[2])
            assertTrue(r.toString(), r[8].toLong() >= 0 && r[14].startsWith("thumbs="))
        }
    }
}
