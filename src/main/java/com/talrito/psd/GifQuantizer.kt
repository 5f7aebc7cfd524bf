/*
 * Builds one palette of at most maxColors entries for GIF frames using median cut over an RGB555
 * histogram, and then maps pixels by pure table lookup. build buckets opaque pixels by 15-bit key
 * and repeatedly splits the highest-scoring bucket at its pixel-weighted median. Each bucket then
 * becomes a palette colour, its mean in full 8-bit precision. map reuses the lut from build for
 * every frame.
 */
package com.talrito.psd

/**
 * GIF 专用量化：RGB555 全局直方图中位切分，有透明像素时至多 maxColors-1 色 + 1 个透明索引，
 * 否则至多 maxColors 色；输出全局调色板供逐帧复用，映射为纯查表，无抖动。
 */
class GifQuantizer private constructor(
    /** 调色板（RGB）；transparent>=0 时末尾含一个透明槽 */
    val colors: IntArray,
    /** 透明索引，无透明像素时为 -1 */
    val transparent: Int,
    private val lut: IntArray,   // 5-5-5 RGB → colors 索引
) {
    /** 逐帧映射：ARGB 像素 → 色号 ByteArray（alpha<128 取透明索引，其余纯查表）。 */
    fun map(px: IntArray): ByteArray {
        val out = ByteArray(px.size)
        for (i in px.indices) {
            val p = px[i]
            // Pixels with alpha below 128 get the transparent index, and all others take lut's
            // bucket for their RGB555 key.
            out[i] = if ((p ushr 24) < 128) transparent.toByte() else lut[key(p)].toByte()
        }
        return out
    }

    companion object {
        /**
         * For example, 0xFFFF8000 gives R 31 shl 10 = 0x7C00 and G 16 shl 5 = 0x200, so the key is
         * 0x7E00.
         */
        private fun key(p: Int): Int =   // ARGB int → RGB555 索引 (0..32767)
            ((p shr 9) and 0x7C00) or ((p shr 6) and 0x3E0) or ((p shr 3) and 0x1F)

        fun build(px: IntArray, maxColors: Int = 256): GifQuantizer {
            // Per-key sums of the 8-bit channels let the palette average the original values
            // rather than the 5-bit ones.
            val hist = IntArray(32768); val sr = LongArray(32768); val sg = LongArray(32768); val sb = LongArray(32768)
            var hasT = false
            for (p in px) {
                if ((p ushr 24) < 128) { hasT = true; continue }
                val k = key(p); hist[k]++; sr[k] += (p shr 16) and 0xFF; sg[k] += (p shr 8) and 0xFF; sb[k] += p and 0xFF
            }
            // One slot is reserved for transparency when any pixel is transparent.
            val n = if (hasT) maxColors - 1 else maxColors
            val keys = (0 until 32768).filter { hist[it] > 0 }.toIntArray()
            val los = ArrayList<Int>(); val his = ArrayList<Int>()
            if (keys.isNotEmpty()) { los += 0; his += keys.size }
            while (los.size < n) {
                var best = -1; var bestScore = -1L; var bestC = 0
                for (b in los.indices) {
                    if (his[b] - los[b] < 2) continue
                    val st = buildStat(keys, hist, los[b], his[b])   // cnt,range,comp
                    // The score is (span+1) × pixel count. A bucket of 1000 pixels spanning 10
                    // scores 11000 and beats 5000 pixels spanning 1, which scores 10000.
                    val score = (st.second + 1).toLong() * st.first
                    if (score > bestScore) { bestScore = score; best = b; bestC = st.third }
                }
                // The loop stops once no bucket has two keys, so the palette can end up smaller
                // than n.
                if (best < 0) break
                val lo = los[best]; val hi = his[best]
                // 只对桶 [lo,hi) 按所选分量排序（分量值在高位，键值在低 15 位）
                val tmp = IntArray(hi - lo) { (comp(keys[lo + it], bestC) shl 15) or keys[lo + it] }
                tmp.sort()
                var total = 0L
                for (i in tmp.indices) { tmp[i] = tmp[i] and 0x7FFF; keys[lo + i] = tmp[i]; total += hist[tmp[i]] }
                var cum = 0L; var s = lo + 1
                // s lands one past the first key whose cumulative count reaches half of the
                // bucket's pixels.
                for (i in lo until hi) { cum += hist[keys[i]]; if (cum * 2 >= total) { s = i + 1; break } }
                // The clamp keeps both halves non-empty. The left bucket becomes [lo,s) and [s,hi)
                // is appended as a new bucket.
                s = s.coerceIn(lo + 1, hi - 1)
                his[best] = s; los += s; his += hi
            }
            val lut = IntArray(32768)
            // With no opaque pixels there are no buckets, and coerceAtLeast(1) still yields a
            // one-entry palette.
            val cols = IntArray((if (hasT) los.size + 1 else los.size).coerceAtLeast(1))
            for (b in los.indices) {
                var c = 0L; var r = 0L; var g = 0L; var bl = 0L
                // Keys absent from the histogram keep lut value 0 and map to colour 0.
                for (i in los[b] until his[b]) { val k = keys[i]; c += hist[k]; r += sr[k]; g += sg[k]; bl += sb[k]; lut[k] = b }
                // Each channel is a rounded mean, so a sum of 301 over 2 pixels gives (301+1)/2 =
                // 151.
                cols[b] = (((r + c / 2) / c).toInt() shl 16) or (((g + c / 2) / c).toInt() shl 8) or
                        (((bl + c / 2) / c).toInt())
            }
            // The transparent index is los.size, the slot just after the real colours, and it
            // stays 0 in cols.
            return GifQuantizer(cols, if (hasT) los.size else -1, lut)   // 透明槽追加在色项末尾
        }

        /** RGB555 索引 k 的分量 c(0=R,1=G,2=B) 5 位值 */
        private fun comp(k: Int, c: Int): Int = when (c) { 0 -> (k shr 10) and 31; 1 -> (k shr 5) and 31; else -> k and 31 }

        /** 桶 [lo,hi) 的像素数、最长维度的跨度及该维度分量 */
        private fun buildStat(keys: IntArray, hist: IntArray, lo: Int, hi: Int): Triple<Long, Int, Int> {
            var cnt = 0L; val mn = intArrayOf(31, 31, 31); val mx = intArrayOf(0, 0, 0)
            for (i in lo until hi) { val k = keys[i]; cnt += hist[k]
                for (c in 0..2) { val v = comp(k, c); if (v < mn[c]) mn[c] = v; if (v > mx[c]) mx[c] = v }
            }
            // On equal spans the lower component wins, in the order R, then G, then B.
            var bc = 0; for (c in 1..2) if (mx[c] - mn[c] > mx[bc] - mn[bc]) bc = c
            return Triple(cnt, mx[bc] - mn[bc], bc)
        }
    }
}
