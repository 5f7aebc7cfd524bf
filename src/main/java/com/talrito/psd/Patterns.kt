/*
 * Collects bitmap patterns from the Patt, Pat2 and Pat3 global-info blocks into a map keyed by
 * pattern id, where a later duplicate id replaces an earlier one. parse walks each block as a
 * series of length-prefixed records and hands each one to `one`. `one` reads the record's header
 * and rectangle, decodes each channel plane either raw or row by row, and turns the planes into
 * RGB and alpha floats in the range 0 to 1. A record that throws or yields no pattern is passed
 * over, and the walk goes on with the next record.
 */
package com.talrito.psd

object Patterns {
    fun parse(f: PsdFile): Map<String, Pattern> {
        val out = HashMap<String, Pattern>()
        for (key in listOf("Patt", "Pat2", "Pat3")) {
            val rg = f.globalInfo[key] ?: continue
            var p = rg[0]
            val end = p + rg[1]
            while (p + 4 <= end) {
                val r = Bin(f.data, p)
                val plen = r.i32()
                if (plen <= 0 || r.p + plen > end) break
                try {
                    val pat = one(f, r, r.p + plen)
                    if (pat != null) out[pat.id] = pat
                } catch (e: Exception) {}
                // The step rounds 4 + plen up to a multiple of four, so a plen of 10 advances 16
                // bytes.
                p += 4 + plen + 3 and 3.inv()
            }
        }
        return out
    }

    private fun one(f: PsdFile, r: Bin, end: Int): Pattern? {
        r.i32()
        val mode = r.i32()
        r.u16()
        r.u16()
        val name = r.ustr()
        val id = r.pascal(1)
        if (mode == 2) r.skip(772)
        r.i32()
        r.i32()
        val rect = IntArray(4) { r.i32() }
        val w = rect[3] - rect[1]
        val h = rect[2] - rect[0]
        if (w <= 0 || h <= 0) return null
        val px = w.toLong() * h
        // Rejects pixel counts whose RGB array size would overflow Int, or that exceed 128 times
        // the bytes left in the record.
        if (px * 3 > Int.MAX_VALUE || px > (end - r.p).toLong() * 128) return null
        val n = r.i32()
        val planes = ArrayList<ByteArray>()
        for (c in 0 until n + 2) {
            if (r.p + 8 > end) break
            if (r.i32() == 0) continue
            val clen = r.i32()
            if (clen == 0) continue
            val cend = r.p + clen
            r.i32()
            val ct = r.i32()
            val cl = r.i32()
            val cb = r.i32()
            val cr = r.i32()
            r.u16()
            val comp = r.u8()
            val cw = cr - cl
            val ch = cb - ct
            val plane = ByteArray(w * h)
            // A plane whose rectangle differs from the pattern size is not kept, but the reader
            // still jumps to cend afterwards.
            if (cw == w && ch == h && px <= clen.toLong() * 128) {
                if (comp == 0) {
                    System.arraycopy(f.data, r.p, plane, 0, minOf(w * h, cend - r.p))
                } else {
                    val counts = IntArray(ch) { r.u16() }
                    var src = r.p
                    for (y in 0 until ch) {
                        PsdParser.unpackBits(f.data, src, counts[y], plane, y * w, w)
                        src += counts[y]
                    }
                }
                planes.add(plane)
            }
            r.p = cend
        }
        // Mode 3 maps three planes to RGB; any other mode copies the first plane into all three
        // channels.
        val colorN = if (mode == 3) 3 else 1
        if (planes.size < colorN) return null
        val rgb = FloatArray(w * h * 3)
        for (i in 0 until w * h)
                for (k in 0..2)
                        rgb[i * 3 + k] =
                                (planes[if (colorN == 3) k else 0][i].toInt() and 0xFF) / 255f
        val alpha =
                if (planes.size > colorN)
                        FloatArray(w * h) { (planes[colorN][it].toInt() and 0xFF) / 255f }
                else FloatArray(w * h) { 1f }
        return Pattern(id, name, w, h, rgb, alpha)
    }
}
