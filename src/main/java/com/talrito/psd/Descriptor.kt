/*
 * Reads a binary key/value tree from a Bin reader into insertion-ordered maps, and offers typed
 * lookups over the result. read takes a class name and class key, then an entry count, and reads
 * each entry as a key followed by a tagged item. item dispatches on a four-character tag, calling
 * read again for nested objects and itself for lists. readVersioned checks a leading version
 * before handing over to read.
 */
package com.talrito.psd

/**
 * Adobe descriptor (Descriptr): a parsed key/value tree; its companion is the reader.
 */
class Descriptor : LinkedHashMap<String, Any?>() { companion object {

    fun read(r: Bin): Descriptor {
        // The display class name is read and dropped; only the class key that follows is kept.
        r.ustr()                 // class name
        val cls = key(r)
        val n = r.i32()
        val m = Descriptor()
        // Entries are stored after this, so an entry whose key is "_class" would replace this
        // value.
        m["_class"] = cls
        for (i in 0 until n) {
            val k = key(r)
            m[k] = item(r)
        }
        return m
    }

    /** Reads a descriptor preceded by a version int, which must be 16. */
    fun readVersioned(r: Bin): Descriptor {
        val ver = r.i32()
        if (ver != 16) throw PsdException("descriptor version $ver")
        return read(r)
    }

    /**
     * A length of 0 means a four-character code follows, so 0 then "Clr " gives "Clr "; any other
     * length reads that many bytes as ISO-8859-1.
     */
    fun key(r: Bin): String {
        val kl = r.i32()
        return if (kl == 0) r.str4() else String(r.bytes(kl), Charsets.ISO_8859_1)
    }

    /**
     * Returns Descriptor, Double, Int, Long, Boolean, String, ByteArray, UnitValue, UnitList or
     * List; path and alias items skip their length-prefixed bytes and return null, so their key
     * stays present with a null value.
     */
    fun item(r: Bin): Any? {
        val t = r.str4()
        return when (t) {
            "Objc", "GlbO" -> read(r)
            "type", "GlbC" -> { r.ustr(); key(r) }
            "enum" -> { key(r); key(r) }                  // enum type + value as keys
            "UntF" -> UnitValue(r.str4(), r.f64())
            "doub" -> r.f64()
            "long" -> r.i32()
            "bool" -> r.u8() != 0
            "TEXT" -> r.ustr()
            "Pth " -> { val n = r.i32(); r.skip(n); null }  // file path — opaque
            "alis" -> { val n = r.i32(); r.skip(n); null }   // alias / resource ref — opaque
            "comp" -> r.i64()                              // 64-bit integer
            "tdta" -> { val n = r.i32(); r.bytes(n) }
            "VlLs" -> { val n = r.i32(); List(n) { item(r) } }
            "ObAr" -> { // object array: count followed by a single descriptor
                // Only one descriptor is read whatever the count, and the count is kept on it
                // under "_count".
                val n = r.i32(); read(r).also { it["_count"] = n }
            }
            "UnFl" -> { val u = r.str4(); val n = r.i32(); UnitList(u, DoubleArray(n) { r.f64() }) }
            "obj " -> List(r.i32()) {
                // Each reference element keeps only the last value read: the property or class
                // key, the last of the enum keys, an Int for "rele", "Idnt" and "indx", or the
                // name string.
                when (val rt = r.str4()) {
                    "prop" -> { r.ustr(); key(r); key(r) }
                    "Clss" -> { r.ustr(); key(r) }
                    "Enmr" -> { r.ustr(); key(r); key(r); key(r) }
                    "rele" -> { r.ustr(); key(r); r.i32() }
                    "Idnt", "indx" -> r.i32()
                    "name" -> { r.ustr(); key(r); r.ustr() }
                    else -> throw PsdException("unknown reference $rt")
                }
            }
            else -> throw PsdException("unknown descriptor type '$t' at ${r.p - 4}")
        }
    }
} }

// Convenience accessors.
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.obj(k: String) = this[k] as? Map<String, Any?>
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.list(k: String) = this[k] as? List<Any?>
/**
 * Int and Long are widened to Double, and a UnitValue gives its number without its unit; any other
 * type, or a missing key, gives null.
 */
fun Map<String, Any?>.num(k: String): Double? = when (val v = this[k]) {
    is Double -> v
    is Int -> v.toDouble()
    is Long -> v.toDouble()
    is UnitValue -> v.value
    else -> null
}
fun Map<String, Any?>.bool(k: String) = this[k] as? Boolean

// The same accessors called as obj(map, key).
@JvmName("objOf") fun obj(m: Map<String, Any?>, k: String) = m.obj(k)
/**
 * JvmName is needed because each plain function has the same JVM signature as the extension it
 * calls.
 */
@JvmName("listOf") fun list(m: Map<String, Any?>, k: String) = m.list(k)
@JvmName("numOf") fun num(m: Map<String, Any?>, k: String) = m.num(k)
@JvmName("boolOf") fun bool(m: Map<String, Any?>, k: String) = m.bool(k)
