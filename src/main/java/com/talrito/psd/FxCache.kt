/*
 * Memoizes Effects.Recipe results by key list, with null results cached too. An access-ordered
 * LinkedHashMap gives least-recently-used eviction against a byte budget, which defaults to 96 MiB
 * (96 shl 20).
 */
package com.talrito.psd

/**
 * 效果预计算结果缓存。
 * LRU，上限 [maxBytes]（按 Recipe.bytes 计，null 结果按 64 字节计）。
 */
class FxCache(private val maxBytes: Long = 96L shl 20) {

    private val map = LinkedHashMap<List<Any?>, Effects.Recipe?>(16, 0.75f, true)
    var bytes = 0L; private set
    var hits = 0; private set
    var misses = 0; private set

    /** 取缓存或现算并入（null 结果也缓存）。make 在锁外执行。 */
    fun get(key: List<Any?>, make: () -> Effects.Recipe?): Effects.Recipe? {
        synchronized(this) {
            // containsKey is checked because a cached null must count as a hit, while map[key]
            // alone cannot tell it from an absent key.
            if (map.containsKey(key)) { hits++; return map[key] }
        }
        // Two threads can compute the same key at once. The later one finds the key present and
        // returns its own result without storing it.
        val r = make()                       // 重活在锁外
        val sz = r?.bytes ?: 64L
        synchronized(this) {
            misses++
            if (sz > maxBytes || map.containsKey(key)) return r
            map[key] = r; bytes += sz
            val it = map.entries.iterator()
            while (bytes > maxBytes && it.hasNext()) {   // 自旧向新回收
                val e = it.next()
                // The entry just inserted is skipped, so it survives even if the cache is still
                // over budget.
                if (e.key != key) { bytes -= (e.value?.bytes ?: 64L); it.remove() }
            }
        }
        return r
    }

    @Synchronized fun clear() { map.clear(); bytes = 0 }
}
