/*
 * Tests the export helpers that need no Android runtime: parsing batch rows into labels, pulling
 * PSD and PSB files out of zip archives, writing zips with unique flat entry names, and streaming
 * pixel rows into a PNG. Each test builds its input in memory or in a fresh temp directory and
 * checks the results by reading them back with the JDK's zip and ImageIO readers.
 */
package com.talrito.app.export

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ExportFilesTest {
    /**
     * Builds an in-memory zip whose entry names are encoded with the given charset. This lets a
     * test produce archives whose names are not UTF-8.
     */
    private fun zip(cs: Charset, vararg names: String): ByteArray = ByteArrayOutputStream().also { bos ->
        ZipOutputStream(bos, cs).use { z ->
            for (n in names) {
                z.putNextEntry(ZipEntry(n))
                // Each file entry holds its own name as its content, so a test can tell which
                // entry an extracted file came from. Directory entries stay empty.
                if (!n.endsWith("/")) z.write(n.toByteArray())
                z.closeEntry()
            }
        }
    }.toByteArray()

    @Test
    fun batchPlanParsesNamesAndNumbers() {
        // Rows are separated by CRLF, LF or a blank line. Inside a row the fields are split by a
        // space, a comma, a full-width comma or a pipe. The last row repeats the first with a
        // full-width comma, and it is expected to count as a duplicate rather than produce a
        // second row.
        val r = BatchPlan.parseRows("张三, 0474-4\r\n李四 1号 １２３\n\n张三，0474-4\n王五|5")
        assertEquals(listOf("张三 0474-4", "李四 1号 １２３", "王五 5"), r.rows.map { it.label })
        assertEquals(listOf("0474-4"), r.rows[0].numbers)
        assertEquals(1, r.duplicates)
        // With max = 2, three input rows keep two, and the one row dropped is reported as
        // truncated.
        assertEquals(1, BatchPlan.parseRows("a 11\nb 22\nc 33", max = 2).truncated)
        assertEquals("签名_a_b_c", BatchPlan.baseName("签名", "a/b c"))
    }

    @Test
    fun zipPackExtractsPsdsWithUniqueNames() {
        val dest = Files.createTempDirectory("zp").toFile()
        // Seven entries: a directory, a nested PSD with the same name as a top-level one, an
        // upper-case PSB, a text file and two resource-fork style entries.
        val bytes = zip(Charsets.UTF_8, "a.psd", "dir/", "dir/a.psd", "B.PSB", "readme.txt", "__MACOSX/._a.psd", "._x.psd")
        val r = ZipPack.extractPsds({ ByteArrayInputStream(bytes) }, dest)
        // dir/a.psd is flattened and renamed a_2.psd because a.psd already exists. The extension
        // check ignores case.
        assertEquals(listOf("a.psd", "a_2.psd", "B.PSB"), r.files.map { it.name })
        assertEquals("dir/a.psd", r.files[1].readText())
        assertEquals(1, r.skipped)
        // names not in UTF-8 (Windows zips): read again as GBK
        val gbk = zip(Charset.forName("GBK"), "相片.psd")
        val dest2 = Files.createTempDirectory("zp").toFile()
        val queued = File(dest2, "queued.psd").apply { writeText("q") }   // a PSD queued earlier stays
        // The extraction must not clear the destination directory first.
        assertEquals(listOf("相片.psd"), ZipPack.extractPsds({ ByteArrayInputStream(gbk) }, dest2).files.map { it.name })
        assertEquals("q", queued.readText())
        // The surrounding spaces and leading dots are removed, and ':' and '?' each become '_'.
        assertEquals("a_b_.psd", ZipPack.safeName("  ..a:b?.psd "))
    }

    @Test
    fun zipWriterNamesReadBack() {
        val bos = ByteArrayOutputStream()
        ZipPack.Writer(bos).use { w ->
            for ((n, t) in listOf("x.png" to "1", "x.png" to "2", "a/b.png" to "3")) w.add(n) { it.write(t.toByteArray()); it.close() }
        }
        val back = mutableListOf<String>()
        ZipInputStream(ByteArrayInputStream(bos.toByteArray())).use { z ->
            while (true) { val e = z.nextEntry ?: break; back.add(e.name + "=" + z.readBytes().decodeToString()) }
        }
        // The second x.png gets the suffix _2, and the '/' in a path becomes '_', so every entry
        // ends up flat and unique.
        assertEquals(listOf("x.png=1", "x_2.png=2", "a_b.png=3"), back)
    }

    @Test
    fun pngStreamDecodesToSamePixels() {
        val w = 3; val h = 4
        // Twelve pixels cycle through six colours, covering opaque, semi-transparent and fully
        // transparent values.
        val argb = IntArray(w * h) { i -> intArrayOf(0xFFFF0000.toInt(), 0x3300FF00, 0, 0xFFFFFFFF.toInt(), 0x800000FF.toInt(), 0xFF102030.toInt())[i % 6] }
        // premultiplied floats, as the tiled renderer hands them over
        val px = FloatArray(w * h * 4)
        argb.forEachIndexed { i, c ->
            val a = (c ushr 24) / 255f
            // k maps red, green and blue to the shifts 16, 8 and 0. For example, 0x3300FF00 has a
            // = 0x33/255 = 0.2, so its green component is stored as 1 × 0.2 = 0.2.
            for ((k, sh) in listOf(16, 8, 0).withIndex()) px[i * 4 + k] = ((c shr sh) and 0xFF) / 255f * a
            px[i * 4 + 3] = a
        }
        val rgba = ByteArray(w * h * 4)
        PngStream.unpremultiply(px, 0, w * h, rgba, 0)
        val out = ByteArrayOutputStream()
        PngStream(out, w, h).use { png ->
            png.addRows(rgba, 0, 2)                 // two bands
            // The offset 2 × 3 × 4 = 24 bytes is the start of row 2, so the second band carries
            // rows 2 and 3.
            png.addRows(rgba, 2 * w * 4, 2)
            // All four rows have already been added, so one more row is rejected.
            assertThrows(IllegalStateException::class.java) { png.addRows(rgba, 0, 1) }
        }
        val img = ImageIO.read(ByteArrayInputStream(out.toByteArray()))
        // getRGB returns non-premultiplied ARGB, so the decoded pixels must equal the original
        // ints exactly, including 0 for the fully transparent pixel.
        assertEquals(argb.toList(), List(w * h) { img.getRGB(it % w, it / w) })
    }
}
