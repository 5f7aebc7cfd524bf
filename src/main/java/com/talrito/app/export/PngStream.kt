package com.talrito.app.export

import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

/**
 * 流式写 PNG（无 Bitmap、无整张图缓冲），给超大画布用。
 *
 * 调用方按行带分批把 RGBA 字节交给 [addRows]，每行做 Sub 滤波后经 `DeflaterOutputStream`
 * 压缩，输出按 64 KiB 切成 IDAT 块直接写进 [out]；全部行写完后 [close] 补上 IEND。
 */
internal class PngStream(
    private val out: OutputStream,
    val width: Int,
    val height: Int,
    level: Int = 6,
) : AutoCloseable {

    /** 已压缩写进 [out] 的行数（用作进度展示） */
    var rowsWritten = 0
        private set

    private val crc = CRC32()

    /** 收集 deflate 输出，满 64 KiB 就写成一个 IDAT 块。 */
    private val idat = object : OutputStream() {
        val buf = ByteArray(IDAT_CHUNK)
        var n = 0

        override fun write(b: Int) {
            if (n == buf.size) flushChunk()
            buf[n++] = b.toByte()
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            var o = off
            var l = len
            while (l > 0) {
                if (n == buf.size) flushChunk()
                val k = minOf(l, buf.size - n)
                System.arraycopy(b, o, buf, n, k)
                n += k
                o += k
                l -= k
            }
        }

        fun flushChunk() {
            if (n > 0) {
                chunk("IDAT", buf, n)
                n = 0
            }
        }
    }
    private val deflater = Deflater(level)
    private val deflateOut = DeflaterOutputStream(idat, deflater, IDAT_CHUNK)

    private val line = ByteArray(1 + width * 4) // [filterByte][w*4]  RGBA，每行首滤波字节一次性写

    init {
        require(width > 0 && height > 0)
        out.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)) // PNG 签名
        val ihdr = ByteArray(13)
        writeBigEndian(ihdr, 0, width)
        writeBigEndian(ihdr, 4, height)
        ihdr[8] = 8   // bit depth 8
        ihdr[9] = 6   // color type RGBA
        ihdr[10] = 0  // compression method：deflate
        ihdr[11] = 0  // filter method 0
        ihdr[12] = 0  // interlace method：0=非隔行
        chunk("IHDR", ihdr, 13)
    }

    /**
     * 从 [rgba] 的 [offset] 起读出 [count] 行（每行 width*4 字节 RGBA），逐行 Sub 滤波后压进 IDAT。
     */
    fun addRows(rgba: ByteArray, offset: Int, count: Int) {
        val stride = width * 4
        for (r in 0 until count) {
            check(rowsWritten < height) { "超过 $height 行" }
            val base = offset + r * stride
            line[0] = 1 // type 1=Sub，逐字节左像素差分
            for (i in 0 until stride) {
                val cur = rgba[base + i].toInt()
                val left = if (i >= 4) rgba[base + i - 4].toInt() else 0
                line[1 + i] = (cur - left).toByte()
            }
            deflateOut.write(line)
            rowsWritten++
        }
    }

    override fun close() {
        // The deflater is freed also when the image is unfinished or its last data fails to write.
        try {
            check(rowsWritten == height) { "$rowsWritten/$height" }
            deflateOut.finish()
            idat.flushChunk()
        } finally { deflater.end() }
        chunk("IEND", ByteArray(0), 0)
        out.flush()
    }

    private fun chunk(type: String, data: ByteArray, len: Int) {
        val hdr = ByteArray(8)
        writeBigEndian(hdr, 0, len)
        for (i in 0 until 4) hdr[4 + i] = type[i].code.toByte()
        out.write(hdr)
        out.write(data, 0, len)
        crc.reset(); crc.update(hdr, 4, 4); crc.update(data, 0, len)
        val crcBytes = ByteArray(4)
        writeBigEndian(crcBytes, 0, crc.value.toInt())
        out.write(crcBytes)
    }

    private fun writeBigEndian(b: ByteArray, o: Int, v: Int) {
        b[o] = (v ushr 24).toByte(); b[o + 1] = (v ushr 16).toByte(); b[o + 2] = (v ushr 8).toByte(); b[o + 3] = v.toByte()
    }

    companion object {
        private const val IDAT_CHUNK = 64 * 1024

        /** 预乘 RGBA float → 直色 RGBA 字节；alpha 为 0 的像素全写 0。 */
        fun unpremultiply(px: FloatArray, pOff: Int, n: Int, dst: ByteArray, dOff: Int) {
            for (i in 0 until n) {
                val o = pOff + i * 4
                val a = px[o + 3].coerceIn(0f, 1f)
                val d = dOff + i * 4
                if (a <= 0f) { dst[d] = 0; dst[d + 1] = 0; dst[d + 2] = 0; dst[d + 3] = 0 }
                else { for (c in 0..2) dst[d + c] = Math.round((px[o + c] / a).coerceIn(0f, 1f) * 255).toByte(); dst[d + 3] = Math.round(a * 255).toByte() }
            }
        }
    }
}
