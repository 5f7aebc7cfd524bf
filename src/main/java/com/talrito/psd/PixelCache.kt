/*
 * Caches decoded layer pixels under a byte budget and evicts the least recently used entries
 * first.
 */
package com.talrito.psd

import java.util.IdentityHashMap

/** 解码像素缓存。按 layer 实例（同一性）索引。 */
class PixelCache(private val maxBytes: Long = 256L shl 20) {
    private val map =
            LinkedHashMap<Layer, LayerPixels>(16, 0.75f, true)
    private var bytes = 0L
    private val ids = IdentityHashMap<Layer, Layer>()

    /**
     * Arrays shared between channels are counted once, plus 64 bytes per entry; for example,
     * distinct r, g and b arrays of 100 bytes each, with no alpha or mask, give 364.
     */
    private fun size(p: LayerPixels): Long =
            listOfNotNull(p.r, p.g, p.b, p.a, p.mask).distinct().sumOf {
                it.size.toLong()
            } + 64

    fun get(l: Layer, make: () -> LayerPixels): LayerPixels {
        synchronized(this) { ids[l]?.let { map[it]?.let { p -> return p } } }
        val p = make() // 解码在锁外，允许并发
        val b = size(p)
        synchronized(this) {
            // An entry larger than the whole budget, or one that a concurrent call cached while
            // this call was decoding, is returned without being cached.
            if (b > maxBytes || ids.containsKey(l)) return p
            ids[l] = l
            map[l] = p
            bytes += b
            // 逐出：绝不逐出当前正要返回的条目；超预算时只逐出此外的最旧条目。
            val it = map.entries.iterator()
            while (bytes > maxBytes && it.hasNext()) {
                val e = it.next()
                if (e.key !== l) {
                    bytes -= size(e.value)
                    ids.remove(e.key)
                    it.remove()
                }
            }
        }
        return p
    }

}
