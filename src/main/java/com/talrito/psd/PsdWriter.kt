/*
 * Rebuilds a PSD file from a parsed PsdFile plus edits. The bytes before the layer-and-mask
 * section are copied unchanged. Each layer record is then rebuilt: untouched channel bytes are
 * reused, replaced layers are re-encoded with PackBits RLE, offsets shift rectangles and some info
 * blocks, and the hidden flag is set from the visible map. Records and channel data are gathered
 * separately, joined, padded, and followed by the original global mask bytes. writeComposite then
 * rewrites the image data section from the supplied ArgbImage.
 */
package com.talrito.psd

import java.io.ByteArrayOutputStream

/**
 * PSD 原位回写：
 *   - 头部 / 色彩模式块 / 图像资源块原字节搬运。
 *   - 未替换的图层：原始通道字节原样回写，不过任何解码器。
 *   - 替换的图层：像素/蒙版重编码；其余附加块原样搬运。
 *   - 隐藏标（blending flags bit1）照编辑改写。
 *   - 位置（位移）：不改像素，直改记录的 top/left/bottom/right（各 +dx/+dy）及蒙版矩形。
 * 容器末尾合成图（图像数据段）逐通道重写。PSB（大文档格式）不支持。
 */
object PsdWriter {

    // 文字/智能对象相关块（仅像素层回写时剔除；纯隐藏切换不剔除）
    private val TEXT_SO = setOf("TySh", "tySh", "SoLd", "SoLE", "PlLd", "plLd")
    // 向量蒙版块（替换层去掉了向量蒙版时剔除）
    private val VMASK = setOf("vmsk", "vsms", "vogk")

    /**
     * Reads a big-endian signed 32-bit value starting at p.
     */
    private fun ByteArray.i32(p: Int): Int = ((this[p].toInt() and 0xFF) shl 24) or ((this[p + 1].toInt() and 0xFF) shl 16) or ((this[p + 2].toInt() and 0xFF) shl 8) or ((this[p + 3].toInt() and 0xFF))
    /**
     * Writes v big-endian at p; the toByte calls keep only the low 8 bits of each shifted value.
     */
    private fun ByteArray.putI32(p: Int, v: Int) { this[p] = (v ushr 24).toByte(); this[p + 1] = (v ushr 16).toByte(); this[p + 2] = (v ushr 8).toByte(); this[p + 3] = v.toByte() }
    /**
     * Adds d in place with Int arithmetic, so overflow wraps; for example bytes 00 00 00 0A plus 5
     * become 00 00 00 0F.
     */
    private fun ByteArray.addI32(p: Int, d: Int) = putI32(p, i32(p) + d)

    /**
     * Treats the 8 bytes at p as a big-endian IEEE 754 double, adds d, and writes the sum back in
     * the same order and width, so the block size never changes.
     */
    private fun ByteArray.addF64(p: Int, d: Double) {
        var bits = 0L
        for (i in 0..7) bits = (bits shl 8) or (this[p + i].toLong() and 0xFF)
        val v = java.lang.Double.longBitsToDouble(bits) + d
        val nb = java.lang.Double.doubleToLongBits(v)
        for (i in 0..7) this[p + i] = (nb ushr (56 - i * 8)).toByte()
    }

    /**
     * bytes is the complete new file; rasterized lists the text or smart-object layers whose
     * pixels were replaced, or smart objects that were moved.
     */
    class Result(val bytes: ByteArray, val rasterized: List<Layer>)

    /**
     * @param offsets layer.index -> [dx,dy] 位移；未出现者不位移。
     */
    @Throws(PsdException::class)
    fun write(psd: PsdFile, replaced: Map<Int, Layer>, visible: Map<Int, Boolean>, offsets: Map<Int, IntArray>, composite: ArgbImage): Result {
        /**
         * PSB is rejected before any output is built, so no partial result is returned.
         */
        if (psd.isPsb) throw PsdException("暂不支持存 PSB（大文档格式）")
        /**
         * writeComposite reads psd.width*psd.height pixels from composite, so the sizes must match
         * exactly.
         */
        require(composite.width == psd.width && composite.height == psd.height) { "composite size" }
        val src = psd.data
        val out = Out()
        // 图层与蒙版段之前的部分原样搬运
        out.bytes(src, 0, psd.lmAt)
        /**
         * Filled inside the layer loop and returned unchanged when the layer section is copied as
         * is.
         */
        val rasterized = ArrayList<Layer>()

        /**
         * Layers are rebuilt only when some were parsed and liEnd is non-negative; otherwise the
         * whole section from lmAt to lmEnd is copied unchanged.
         */
        if (psd.layers.isNotEmpty() && psd.liEnd >= 0) {
            // Used only through dec.pixels(m), to decode replacement layers into planes.
            val dec = Renderer(psd)
            // In colorMode 1, replaced layers get only channels -1 and 0.
            val gray = (psd.colorMode == 1)
            // PSD layout puts every layer record before all channel data, so records go to rec and
            // channel bytes go to dat, both in layer order.
            val rec = Out(); val dat = Out()
            for (l in psd.layers) {
                val m = replaced[l.index]
                val off = offsets[l.index]
                // Layers without an offsets entry get dx = dy = 0.
                val dx = off?.get(0) ?: 0; val dy = off?.get(1) ?: 0
                val moved = (dx != 0 || dy != 0)
                val isSo = l.smartObject != null || l.info.containsKey("SoLd") || l.info.containsKey("SoLE") || l.info.containsKey("PlLd")
                // A moved smart object keeps its original channel bytes when not replaced, but it
                // still loses its text and smart-object blocks below.
                val pixTouched = m != null || (moved && isSo)               // 替换像素或移动智能对象，都按栅格化处理
                if (pixTouched && (l.text != null || isSo)) rasterized.add(l)

                // 各通道像素字节
                val chIds = ArrayList<Int>(); val chData = ArrayList<ByteArray>()
                // Example: replacement top 10 with dy 5 gives a record top of 15.
                val bb = m ?: l                      // 边界取替换层（无则原层），再加位移
                val oTop = bb.top + dy; val oLeft = bb.left + dx
                val oBot = bb.bottom + dy; val oRight = bb.right + dx
                // Holds the layer mask sub-block including its 4-byte length prefix; it is written
                // first in the extra data.
                var maskOut = ByteArray(0)
                if (m == null) {
                    // Channel ids, order and byte lengths are kept exactly, so the record's length
                    // fields match the copied data.
                    for (ch in l.channels) { chIds.add(ch.id); chData.add(src.copyOfRange(ch.offset, ch.offset + ch.length.toInt())) }
                    // 位移：像素不动，蒙版矩形随位移平移
                    maskOut = l.mask?.let { mm ->
                        val rs = src.copyOfRange(l.recordOffsets[2], l.recordOffsets[3]); if (!moved) return@let rs
                        // rs starts at recordOffsets[2], so absolute offsets are rebased by subtracting
                        // base. The rectangle is stored as top, left, bottom, right.
                        val base = l.recordOffsets[2]
                        // The mask rectangle is stored as four ints in the order top, left,
                        // bottom, right; for example a top of 100 with dy 7 becomes 107.
                        rs.addI32(mm.at - base, dy); rs.addI32(mm.at - base + 4, dx)
                        rs.addI32(mm.at - base + 8, dy); rs.addI32(mm.at - base + 12, dx)
                        // When present, the second rectangle starts two bytes after realAt and
                        // gets the same shift.
                        if (mm.hasReal && mm.realAt >= 0) {
                            rs.addI32(mm.realAt + 2 - base, dy); rs.addI32(mm.realAt + 2 - base + 4, dx)
                            rs.addI32(mm.realAt + 2 - base + 8, dy); rs.addI32(mm.realAt + 2 - base + 12, dx)
                        }
                        rs
                    } ?: src.copyOfRange(l.recordOffsets[2], l.recordOffsets[3])
                } else {
                    // Planes come from the override, the pixel cache or decoding, in that order of
                    // preference.
                    val p = dec.pixels(m)
                    val w = m.width.coerceAtLeast(0); val h = m.height.coerceAtLeast(0)
                    // A replacement with no alpha plane is not empty; one whose alpha plane size
                    // is not w*h is treated as empty.
                    val empty = w == 0 || h == 0 || (p.a?.size ?: (w * h)) != w * h
                    // A missing or wrongly sized plane becomes a constant plane: opaque 255 for
                    // alpha, 0 for colour.
                    fun planeOf(px: ByteArray?, fill: Int): ByteArray = if (px != null && px.size == w * h) px else ByteArray(w * h) { fill.toByte() }
                    val ids = if (gray) listOf(-1, 0) else listOf(-1, 0, 1, 2)
                    for (id in ids) {
                        chIds.add(id)
                        // Empty layers write two zero bytes per channel, a raw-compression code
                        // followed by no pixel data. Other layers are PackBits-encoded by rle.
                        chData.add(if (empty) byteArrayOf(0, 0) else rle(
                            when (id) { -1 -> planeOf(p.a, 255); 0 -> planeOf(p.r, 0); 1 -> planeOf(p.g, 0); else -> planeOf(p.b, 0) }, w, h))
                    }
                    val newMask = m.mask; val oldMask = l.mask
                    // The mask is reused only when both layers have one and all four bounds are
                    // equal.
                    if (newMask != null && oldMask != null &&
                        newMask.top == oldMask.top && newMask.left == oldMask.left && newMask.bottom == oldMask.bottom && newMask.right == oldMask.right) {
                        // 蒙版边界未变：沿用原层的蒙版通道与蒙版数据（随位移平移）
                        for (ch in l.channels.filter { it.id < -1 }) {
                            chIds.add(ch.id); chData.add(src.copyOfRange(ch.offset, ch.offset + ch.length.toInt()))
                        }
                        // Same in-place shift as for untouched layers, applied to a fresh copy of
                        // the original mask block.
                        val rs = src.copyOfRange(l.recordOffsets[2], l.recordOffsets[3]); if (moved) {
                            val mm = oldMask; val base = l.recordOffsets[2]
                            rs.addI32(mm.at - base, dy); rs.addI32(mm.at - base + 4, dx)
                            rs.addI32(mm.at - base + 8, dy); rs.addI32(mm.at - base + 12, dx)
                            if (mm.hasReal && mm.realAt >= 0) {
                                rs.addI32(mm.realAt + 2 - base, dy); rs.addI32(mm.realAt + 2 - base + 4, dx)
                                rs.addI32(mm.realAt + 2 - base + 8, dy); rs.addI32(mm.realAt + 2 - base + 12, dx)
                            }
                        }
                        maskOut = rs
                    } else if (newMask != null && p.mask != null && p.mask.size == newMask.width * newMask.height) {
                        chIds.add(-2); chData.add(rle(p.mask, newMask.width, newMask.height))
                        // Builds a 20-byte body: the shifted rectangle (16 bytes), default colour,
                        // flags, and two zero padding bytes.
                        val mb = Out(); mb.i32(20); mb.i32(newMask.top + dy); mb.i32(newMask.left + dx); mb.i32(newMask.bottom + dy); mb.i32(newMask.right + dx)
                        mb.write(newMask.defaultColor); mb.write(newMask.flags and 0x10.inv()); mb.u16(0); maskOut = mb.toByteArray()   // 清除蒙版标志位 bit4
                    } else {
                        // A zero length prefix means the layer has no mask data.
                        maskOut = byteArrayOf(0, 0, 0, 0)
                    }
                }

                // visible overrides the parsed flag; for example visible[3] = false makes layer 3
                // hidden, and an absent entry keeps l.hidden.
                val hiddenNow = visible[l.index]?.let { !it } ?: l.hidden

                // extra 段：蒙版 + 原段 + 附加信息块（按块类型剔除）
                val ex = Out(); ex.bytes(maskOut)
                // The bytes between recordOffsets[3] and [4] are copied unchanged after the mask
                // block.
                ex.bytes(src, l.recordOffsets[3], l.recordOffsets[4] - l.recordOffsets[3])
                // The vector mask is dropped only when the replacement has none but the original
                // layer had one.
                val keepVectorMask = !(m != null && m.vectorMask == null && l.vectorMask != null)
                for ((k, pos) in l.info) {
                    if (pixTouched && k in TEXT_SO) continue
                    if (!keepVectorMask && k in VMASK) continue
                    if (moved && k == "vogk") continue
                    // Each block is copied with the 12 bytes before pos[0], the signature, key and
                    // length, through pos[0]+pos[1]. Edits below keep the block size, so the
                    // length stays valid.
                    val blk = src.copyOfRange(pos[0] - 12, pos[0] + pos[1])
                    // 位移：文字块 TySh 的平移量与矢量路径坐标同步加上位移
                    if (moved && k == "TySh" && blk.size >= 62) { blk.addF64(46, dx.toDouble()); blk.addF64(54, dy.toDouble()) }
                    // Path coordinates are fractions of the document size; for example dx 100 on a
                    // 1000-wide document shifts x by 0.1.
                    if (moved && (k == "vmsk" || k == "vsms")) blk.shiftPath(20, dx.toDouble() / psd.width, dy.toDouble() / psd.height)
                    ex.bytes(blk)
                }
                // Record layout: rectangle, channel count, one id/length pair per channel, 12
                // blend bytes, then extra data with its length.
                rec.i32(oTop); rec.i32(oLeft); rec.i32(oBot); rec.i32(oRight)
                rec.u16(chIds.size)
                // chIds and chData are filled in step, so each length written here equals the
                // bytes later written to dat.
                for (i in chIds.indices) { rec.u16(chIds[i]); rec.i32(chData[i].size) }
                val sig = src.copyOfRange(l.recordOffsets[1], l.recordOffsets[1] + 12)
                // Byte 10 of the blend bytes is the flags byte; value 2 is set or cleared to match
                // hiddenNow.
                sig[10] = if (hiddenNow) (sig[10].toInt() or 2).toByte() else (sig[10].toInt() and 2.inv()).toByte()
                rec.bytes(sig)
                // buf() is the internal buffer, so only the first size() bytes are written.
                rec.i32(ex.size()); rec.bytes(ex.buf(), 0, ex.size())
                for (c in chData) dat.bytes(c)
            }
            val li = Out()
            // The masking with 0xFFFF keeps a negative raw layer count in 16-bit two's complement.
            li.u16(psd.layerCountRaw and 0xFFFF)
            li.bytes(rec.buf(), 0, rec.size()); li.bytes(dat.buf(), 0, dat.size())
            // Padding follows the original layer info length, minus its two length fields. For
            // example 1000 pads to 4 and 1002 pads to 2.
            val pad = if (((psd.liEnd - psd.lmAt - 8) % 4) == 0) 4 else 2
            while (li.size() % pad != 0) li.write(0)
            // The bytes from liEnd to lmEnd are copied verbatim after the rebuilt layer info.
            val gMask = psd.lmEnd - psd.liEnd
            // Section length counts the 4-byte layer info length field, the layer info itself, and
            // the copied tail.
            out.i32(li.size() + 4 + gMask)
            out.i32(li.size()); out.bytes(li.buf(), 0, li.size()); out.bytes(src, psd.liEnd, gMask)
        } else {
            // Copies the whole layer-and-mask section unchanged, including its length field.
            out.bytes(src, psd.lmAt, psd.lmEnd - psd.lmAt)
        }

        /**
         * The image data section must come last, after the layer-and-mask section.
         */
        writeComposite(psd, composite, out)
        return Result(out.toByteArray(), rasterized)
    }

    /**
     * Walks 26-byte path records from start. Records with selector 1, 2, 4 or 5 have three points
     * of y then x; these are 32-bit fixed point with 24 fractional bits. For example dy 0.1 adds
     * round(0.1*16777216) = 1677722.
     */
    private fun ByteArray.shiftPath(start: Int, dx: Double, dy: Double) {
        val ox = Math.round(dx * (1 shl 24)).toInt(); val oy = Math.round(dy * (1 shl 24)).toInt()
        var p = start
        // A trailing partial record shorter than 26 bytes is left unchanged.
        while (p + 26 <= size) {
            val sel = ((this[p].toInt() and 0xFF) shl 8) or (this[p + 1].toInt() and 0xFF)
            when (sel) { 1, 2, 4, 5 -> for (k in 0..2) { addI32(p + 2 + k * 8, oy); addI32(p + 2 + k * 8 + 4, ox) } }
            p += 26
        }
    }

    /** 合成图（image data 段）：色彩通道与合成 Alpha 取 ArgbImage，其余通道取原合成图。 */
    private fun writeComposite(psd: PsdFile, image: ArgbImage, out: Out) {
        // n is the pixel count per plane; planes are row-major with stride w.
        val w = psd.width; val h = psd.height; val n = w * h
        val colorCh = if (psd.colorMode == 1) 1 else 3
        // 原合成图（用于额外通道）
        val orig = if (psd.channels > colorCh) try { PsdParser.decodeComposite(psd) } catch (e: Exception) { null } else null
        // 图层数为负且有额外通道时，写出合成图的 Alpha
        val mergedAlpha = psd.channels > colorCh && psd.layerCountRaw < 0
        val planes = Array(psd.channels) { ci ->
            when {
                // Example: colour 0 with alpha 128 gives (0 + 127*255 + 127)/255 = 127; the +127
                // rounds the division.
                ci < colorCh -> ByteArray(n).also { b ->      // 按 Alpha 叠在白底上
                    for (i in 0 until n) {
                        // Without mergedAlpha, alpha is forced to 255, so color bytes pass through
                        // unchanged.
                        val p = image.px[i]; val a = if (mergedAlpha) p ushr 24 else 255
                        // Grayscale takes the red byte; in RGB, ci 0, 1 and 2 take bits 16, 8 and
                        // 0, which are red, green and blue.
                        val c = (if (colorCh == 1) (p shr 16) else (p shr (16 - ci * 8))) and 0xFF
                        b[i] = ((c * a + (255 - a) * 255 + 127) / 255).toByte()
                    }
                }
                ci == colorCh && mergedAlpha ->               // Alpha 通道取自合成图
                    ByteArray(n) { (image.px[it] ushr 24).toByte() }
                // Missing or wrongly sized original planes are replaced with zeros.
                orig != null -> orig.getOrElse(ci) { ByteArray(n) }.let { if (it.size == n) it else ByteArray(n) }
                else -> ByteArray(n)
            }
        }
        // Layout: one compression code of 1, then 16-bit byte counts for every row of every
        // channel, then all row data in the same order.
        out.u16(1)   // RLE
        // The index ci*h + y keeps channels contiguous, with rows top to bottom inside each
        // channel.
        val rows = Array(psd.channels * h) { ByteArray(0) }
        for (ci in planes.indices) for (y in 0 until h) rows[ci * h + y] = packRow(planes[ci], y * w, w)
        for (r in rows) out.u16(r.size)
        for (r in rows) out.bytes(r)
    }

    fun rle(a: ByteArray, w: Int, h: Int): ByteArray {
        // Per-channel layer data in the same shape as the composite: code 1, row counts, rows.
        val rows = Array(h) { packRow(a, it * w, w) }
        val out = Out(); out.u16(1)
        for (r in rows) out.u16(r.size)
        for (r in rows) out.bytes(r)
        return out.toByteArray()
    }

    /** PackBits 行编码：连续 ≥2 个相同字节即成游程，其余为字面段。 */
    fun packRow(a: ByteArray, off: Int, n: Int): ByteArray {
        // The capacity n/64 + n + 2 covers the worst case of one header byte per 128 literal
        // bytes.
        val o = ByteArrayOutputStream(n / 64 + n + 2)
        var i = 0
        while (i < n) {
            var run = 1
            // A run is capped at 128 and is written as header 1-run followed by the byte; for
            // example a run of 5 gives header -4.
            while (i + run < n && run < 128 && a[off + i + run] == a[off + i]) run++
            if (run >= 2) { o.write(1 - run); o.write(a[off + i].toInt()); i += run; continue }
            // A literal segment grows until the next two bytes are equal or it reaches 128 bytes;
            // the header is its length minus 1. Example: A B C C gives literal A B with header 1,
            // then run C C with header -1.
            val s = i; i++
            while (i < n && (i - s) < 128 && !(i + 1 < n && a[off + i] == a[off + i + 1])) i++
            o.write(i - s - 1); o.write(a, off + s, i - s)
        }
        return o.toByteArray()
    }

    /**
     * Big-endian writers for this format; write(int) stores only the low 8 bits. buf() exposes the
     * backing array without a copy, so callers must pair it with size().
     */
    private class Out : ByteArrayOutputStream() {
        fun i32(v: Int) { write(v ushr 24); write(v ushr 16); write(v ushr 8); write(v) }
        fun u16(v: Int) { write(v ushr 8); write(v) }
        fun bytes(a: ByteArray, o: Int = 0, n: Int = a.size - o) = write(a, o, n)
        fun buf(): ByteArray = buf
    }
}
