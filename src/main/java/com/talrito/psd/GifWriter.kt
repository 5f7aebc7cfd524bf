/*
 * Writes an animated GIF89a stream: the constructor emits the header, screen descriptor and loop
 * extension; each addFrame quantizes one full-canvas frame into its own 256-entry local palette
 * and LZW-encodes the indices; finish writes the trailer. Call the constructor first, then
 * addFrame any number of times, then finish once.
 */
package com.talrito.psd

import java.io.OutputStream

/**
 * 流式 GIF89a writer：逐帧量化（自适应调色板），透明像素=调色板透明索引。
 * 帧尺寸恒等画布（每帧 imageDescriptor 0,0,W,H；不透明帧 disposal=1，带透明帧 disposal=2）。
 */
class GifWriter(
    private val out: OutputStream,
    val width: Int,
    val height: Int,
    loop: Int = 0, // 0 = forever
) {
    var frames = 0
        private set

    init {
        require(width in 1..0xFFFF && height in 1..0xFFFF)
        out.write("GIF89a".toByteArray(Charsets.US_ASCII))
        u16(width); u16(height)
        // No global color table is written, so each frame carries its own palette.
        out.write(0x70) // no global color table, color res 7, sort 0, global table size 0 (unused)
        out.write(0)    // bg color index
        out.write(0)    // pixel aspect
        // NETSCAPE2.0 循环扩展
        out.write(0x21); out.write(0xFF); out.write(11); out.write("NETSCAPE2.0".toByteArray(Charsets.US_ASCII))
        out.write(3); out.write(1); u16(loop.coerceIn(0, 0xFFFF)); out.write(0)
    }

    private fun u16(v: Int) { out.write(v and 0xFF); out.write((v shr 8) and 0xFF) }

    fun addFrame(px: IntArray, delayCs: Int) {
        require(px.size == width * height) { "frame size" }
        val q = GifQuantizer.build(px)
        val idx = q.map(px)
        val trans = q.transparent >= 0
        // GCE
        out.write(0x21); out.write(0xF9); out.write(4)
        // Disposal sits in bits 2-4 and the transparency flag in bit 0. A frame with a transparent
        // index writes 0x09 (restore to background), and an opaque frame writes 0x04 (leave in
        // place).
        out.write(((if (trans) 2 else 1) shl 2) /*disposal 2 with transparent*/ or (if (trans) 1 else 0))
        // Delay is in hundredths of a second, and values below 2 are raised to 2.
        u16(delayCs.coerceIn(2, 0xFFFF))
        out.write(if (trans) q.transparent else 0); out.write(0)
        // image descriptor：每帧都带局部调色板(LCT)
        out.write(0x2C); u16(0); u16(0); u16(width); u16(height)
        out.write(0x80 or 7) // local color table, unsorted, size 2^(7+1)=256
        val pal = ByteArray(256 * 3)
        for (i in q.colors.indices) {
            val c = q.colors[i]
            pal[i * 3] = (c shr 16).toByte(); pal[i * 3 + 1] = (c shr 8).toByte(); pal[i * 3 + 2] = c.toByte()
        }
        out.write(pal)
        lzw(idx)
        frames++
    }

    fun finish() { out.write(0x3B); out.flush() }

    // ==== LZW（代码上限 4096，命中满字典后 CLEAR 重来，永不超界）====
    private fun lzw(idx: ByteArray) {
        out.write(8) // min code size
        val clear = 256; val eoi = 257
        var codeSize = 9; var next = 258
        // The table has 16384 slots for at most 3838 stored codes (258..4095), so it never fills
        // and probing always ends at an empty slot.
        val htSize = 1 shl 14
        val hk = IntArray(htSize) { -1 }
        val hv = IntArray(htSize)
        var acc = 0; var nb = 0
        val blk = ByteArray(255); var bn = 0
        fun writeByte(b: Int) { blk[bn++] = b.toByte(); if (bn == 255) { out.write(255); out.write(blk, 0, 255); bn = 0 } }
        fun emit(c: Int) {
            acc = acc or (c shl nb); nb += codeSize
            while (nb >= 8) { writeByte(acc and 0xFF); acc = acc ushr 8; nb -= 8 }
        }
        // Hashed code map: (prefix code, pixel) -> code. Open addressing, linear probing.
        fun find(key: Int): Int {
            var h = (key * -0x61c88647).ushr(32 - 14) // Fibonacci hash
            while (true) {
                val k = hk[h]
                // A miss returns the bitwise inverse of the slot, which is negative, so the caller
                // tells a hit from an insertion point by its sign.
                if (k == -1) return h.inv() // empty slot -> insertion point
                if (k == key) return h
                h = (h + 1) and (htSize - 1)
            }
        }
        // Widens codes once next passes the largest value the current width holds. For example,
        // next 512 at 9 bits moves to 10 bits, and the width is capped at 12.
        fun grow() { if (next > (1 shl codeSize) - 1 && codeSize < 12) codeSize++ }
        emit(clear)
        if (idx.isEmpty()) {
            emit(eoi)
        } else {
            var prefix = idx[0].toInt() and 0xFF
            var i = 1
            while (i < idx.size) {
                val k = idx[i].toInt() and 0xFF
                val key = (prefix shl 8) or k
                val h = find(key)
                if (h >= 0) {
                    prefix = hv[h]
                } else {
                    emit(prefix); grow()
                    // When codes run out at 4096, a CLEAR is sent and the dictionary is reset to
                    // 9-bit codes starting at 258.
                    if (next < 4096) { val p = h.inv(); hk[p] = key; hv[p] = next++ }
                    else { emit(clear); hk.fill(-1); next = 258; codeSize = 9 }
                    prefix = k
                }
                i++
            }
            emit(prefix); grow(); emit(eoi)
        }
        if (nb > 0) writeByte(acc and 0xFF)
        if (bn > 0) { out.write(bn); out.write(blk, 0, bn) }
        out.write(0)
    }
}
