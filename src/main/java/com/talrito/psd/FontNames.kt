/*
 * Lists the faces in a TrueType/OpenType font file or a "ttcf" collection, together with their
 * full and PostScript names. read finds the starting offset of each face and hands it to
 * parseFace. parseFace walks that face's table directory to the "name" table and keeps only name
 * IDs 4 and 6. For each ID it picks the most preferred platform string and also gathers every
 * readable variant. A face that throws while parsing is dropped, and the others are kept.
 */
package com.talrito.psd

import java.io.File
import java.io.RandomAccessFile

/**
 * 读取 TrueType/OpenType 字体的命名表，抽出所有可读字体名（多语言）+ PostScript 名。
 * TTC 集合逐个字体读取，解析失败的字体跳过。输出所有可读字体名供模糊匹配。
 */
object FontNames {

    class Face(
        val index: Int,
        val psName: String,
        val fullName: String,
        /** 全部可读字体名（full/postscript 多语言），去重，供匹配用 */
        val names: List<String>,
    )

    fun read(file: File): List<Face> {
        RandomAccessFile(file, "r").use { f ->
            val head = readBytes(f, 0, 12)
            val tag = String(head, 0, 4, Charsets.ISO_8859_1)
            val offsets: List<Long> = if (tag == "ttcf") {
                // The font count at header offset 8 is clamped to 0..256, which bounds the size of
                // the offset-table read that follows.
                val numFonts = readU32(head, 8).toInt().coerceIn(0, 256)
                val table = readBytes(f, 12, numFonts * 4)
                List(numFonts) { readU32(table, it * 4) }
            } else listOf(0L)
            // Each face is parsed on its own, and any exception becomes null and is skipped.
            // Face.index therefore stays the position in the collection even when earlier faces
            // fail.
            return offsets.mapIndexedNotNull { idx, off ->
                runCatching { parseFace(f, off, idx) }.getOrNull()
            }
        }
    }

    private fun parseFace(f: RandomAccessFile, base: Long, index: Int): Face? {
        val dir = readBytes(f, base, 12)
        val numTables = readU16(dir, 4)
        val tables = readBytes(f, base + 12, numTables * 16)
        var nameOffset = -1L
        var nameLength = 0
        for (i in 0 until numTables) {
            val tag = String(tables, i * 16, 4, Charsets.ISO_8859_1)
            if (tag == "name") {
                // Each directory record is tag, checksum, offset, length, and the offset counts
                // from the start of the file, not from base. If "name" appears twice, the last
                // entry wins.
                nameOffset = readU32(tables, i * 16 + 8)
                nameLength = readU32(tables, i * 16 + 12).toInt()
            }
        }
        if (nameOffset < 0) return null
        val nb = readBytes(f, nameOffset, nameLength)
        val count = readU16(nb, 2)
        val storageOffset = readU16(nb, 4)

        // 每个 nameId 选优先级最高的可读串；同时收集所有可读串用于多名匹配
        val best = HashMap<Int, Pair<Int, String>>()
        val all = LinkedHashSet<String>()
        for (i in 0 until count) {
            val r = 6 + i * 12
            val pid = readU16(nb, r)
            val eid = readU16(nb, r + 2)
            val lid = readU16(nb, r + 4)
            val nid = readU16(nb, r + 6)
            if (nid != 4 && nid != 6) continue
            val len = readU16(nb, r + 8)
            val off = storageOffset + readU16(nb, r + 10)
            if (off + len > nb.size) continue
            // Priority is Windows US English 4, other Windows 3, Unicode 2, Mac Roman 1. For
            // example, a pid 3 record with lid 0x0804 scores 3 and loses to a 0x0409 record.
            val pr = when {
                pid == 3 && lid == 0x0409 -> 4
                pid == 3 -> 3
                pid == 0 -> 2
                pid == 1 && eid == 0 -> 1
                else -> 0
            }
            if (pr == 0) continue
            // Mac-platform strings are decoded as ISO-8859-1 and every other accepted platform as
            // UTF-16BE.
            val s = if (pid == 1) String(nb, off, len, Charsets.ISO_8859_1)
                    else String(nb, off, len, Charsets.UTF_16BE)
            s.trim { it <= ' ' }.let { if (it.isNotEmpty()) {
                all.add(it)
                if (nid == 4) all.add(it.replace(" ", ""))   // 也存无空格版
            } }
            val cur = best[nid]
            // On equal priority the first record seen is kept, and a best entry can hold an empty
            // trimmed string.
            if (cur == null || pr > cur.first) best[nid] = pr to s.trim { it <= ' ' }
        }
        val full = best[4]?.second ?: ""
        // With no usable ID 6, the full name minus spaces stands in, so "Noto Sans" gives
        // "NotoSans".
        val ps = best[6]?.second?.takeIf { it.isNotEmpty() } ?: full.replace(" ", "")
        return Face(index, ps, full, all.toList())
    }

    private fun readBytes(f: RandomAccessFile, off: Long, n: Int): ByteArray {
        val b = ByteArray(n); f.seek(off); f.readFully(b); return b
    }
    private fun readU16(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)
    /**
     * All multi-byte fields are read big-endian as unsigned values.
     */
    private fun readU32(b: ByteArray, o: Int): Long =
        ((readU16(b, o).toLong()) shl 16) or readU16(b, o + 2).toLong()
}
