/*
 * Extracts PSD and PSB entries from a zip stream into a directory, and writes uncompressed zip
 * archives. extractPsds gets the stream from a factory so that it can run extract a second time
 * with GBK names when UTF-8 decoding throws. extract stops at MAX_FILES kept files and at
 * MAX_BYTES decompressed bytes summed over all entries. It names each output through safeName,
 * then unique. Writer removes duplicate entry names in memory and gives each caller a stream whose
 * close leaves the archive open.
 */
package com.talrito.app.export

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * 从 zip 压缩包里解出 PSD 文件，并提供不压缩的 zip 打包写出器。
 */
internal object ZipPack {

    /** 最多导入多少个文件 */
    const val MAX_FILES = 200
    /** 解压总量上限（防压缩炸弹） */
    const val MAX_BYTES = 4L * 1024 * 1024 * 1024

    fun isPsdName(n: String): Boolean {
        val l = n.lowercase()
        return l.endsWith(".psd") || l.endsWith(".psb")
    }

    class Extracted(val files: List<File>, val skipped: Int, val note: String?)

    /**
     * 先按 UTF-8 读文件名；若抛出 IllegalArgumentException（文件名编码对不上），
     * 删掉已解出的文件，换另一个字符集重来一次。
     */
    fun extractPsds(open: () -> InputStream, dest: File): Extracted {
        /**
         * Names in dest before extraction are recorded so that the retry deletes only files
         * created by the failed UTF-8 pass.
         */
        val before = dest.list().orEmpty().toSet()
        return try {
            extract(open, dest, Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            dest.listFiles()?.filter { it.name !in before }?.forEach { it.delete() }      // 清掉第一次解出的文件
            // The factory is called again because the first stream is already consumed; any
            // exception from this pass reaches the caller.
            extract(open, dest, Charset.forName("GBK"))
        }
    }

    private fun extract(open: () -> InputStream, dest: File, cs: Charset): Extracted {
        dest.mkdirs()
        val out = mutableListOf<File>()
        var skipped = 0
        var total = 0L
        var note: String? = null
        // 未缓冲的输入套一层缓冲
        val src = open()
        val buffered = if (src is BufferedInputStream) src else BufferedInputStream(src, 64 * 1024)
        ZipInputStream(buffered, cs).use { zin ->
            while (true) {
                val entry = zin.nextEntry ?: break
                // 只取文件名部分，丢掉目录路径
                val base = entry.name.replace('\\', '/').substringAfterLast('/')
                if (entry.isDirectory) continue
                // 跳过 macOS 元数据目录、"._" 资源文件和空名
                if (entry.name.contains("__MACOSX") || base.startsWith("._") || base.isEmpty()) continue
                // Only non-PSD files are counted as skipped; directories, metadata and empty names
                // are not.
                if (!isPsdName(base)) { skipped++; continue }
                // The check runs before writing, so extraction stops at the first PSD entry after
                // 200 kept files.
                if (out.size >= MAX_FILES) { note = "超过 $MAX_FILES 个，后面的没导入"; break }
                val outFile = unique(dest, safeName(base))
                var written = 0L
                outFile.outputStream().buffered(64 * 1024).use { fos ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = zin.read(buf)
                        if (n < 0) break
                        written += n; total += n
                        // total spans every entry, so the limit is cumulative. This
                        // IllegalStateException is not caught by extractPsds, so there is no
                        // charset retry, and files finished earlier stay in dest.
                        if (total > MAX_BYTES) {
                            fos.close(); outFile.delete()
                            throw IllegalStateException("压缩包解压后超过 4 GB，请分开导入")
                        }
                        fos.write(buf, 0, n)
                    }
                }
                // Zero-byte entries are deleted and do not count toward MAX_FILES.
                if (written == 0L) outFile.delete() else out.add(outFile)
            }
        }
        return Extracted(out, skipped, note)
    }

    /** 清理文件名：替换非法字符、去首尾空白、截到 100 字符，空则用 "file" */
    fun safeName(n: String): String = n
        .replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_")
        .trim().trimStart('.').take(100)
        .ifEmpty { "file" }

    fun unique(dir: File, name: String): File {
        var f = File(dir, name)
        var i = 2
        // If "a.psd" exists, the loop tries "a_2.psd", then "a_3.psd". A name without a dot gets
        // its suffix added at the end.
        val stem = name.substringBeforeLast('.')
        val ext = name.substringAfterLast('.', "")
        while (f.exists()) {
            f = File(dir, if (ext.isEmpty()) "${stem}_$i" else "${stem}_$i.$ext")
            i++
        }
        return f
    }

    /**
     * 不压缩（STORED 级别）的 zip 写出器；同名条目自动加 _2、_3 … 后缀。
     */
    class Writer(dest: OutputStream) : AutoCloseable {
        private val zip = ZipOutputStream(if (dest is BufferedOutputStream) dest else BufferedOutputStream(dest, 64 * 1024))
            .apply { setLevel(Deflater.NO_COMPRESSION) }
        private val names = HashSet<String>()
        var count = 0; private set
        fun add(name: String, write: (OutputStream) -> Unit) {
            var n = safeName(name)
            var i = 2; val stem = n.substringBeforeLast('.'); val ext = n.substringAfterLast('.', "")
            // names holds only this archive's entries; add returns false for a duplicate, so a
            // second "x.png" becomes "x_2.png".
            while (!names.add(n)) { n = if (ext.isEmpty()) "${stem}_$i" else "${stem}_$i.$ext"; i++ }
            zip.putNextEntry(ZipEntry(n))
            write(object : FilterOutputStream(zip) {
                // FilterOutputStream's default array write sends one byte at a time; this forwards
                // the whole range in one call.
                override fun write(b: ByteArray, off: Int, len: Int) { out.write(b, off, len) }
                override fun close() { flush() } // 调用方关闭时只 flush，不能关掉整个 zip
            })
            zip.closeEntry(); count++
        }
        override fun close() { zip.close() }
    }
}
