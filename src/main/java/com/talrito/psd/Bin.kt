/*
 * Reads big-endian values from b through the cursor p, and each read advances it by the bytes
 * consumed. peek4 looks ahead without moving p. Reads past the end fail through the array bounds
 * checks.
 */
package com.talrito.psd

/** Big-endian byte reader. */
class Bin(val b: ByteArray, var p: Int = 0) {
    fun u8(): Int = b[p++].toInt() and 0xff
    fun u16(): Int = ((b[p].toInt() and 0xff) shl 8 or (b[p + 1].toInt() and 0xff)).also { p += 2 }
    /**
     * Sign-extends 16 bits, so 0xFFFE gives -2.
     */
    fun i16(): Int = u16().toShort().toInt()
    fun i32(): Int {
        val v = (b[p].toInt() and 0xff shl 24) or (b[p + 1].toInt() and 0xff shl 16) or
                (b[p + 2].toInt() and 0xff shl 8) or (b[p + 3].toInt() and 0xff)
        p += 4; return v
    }
    /**
     * Masks to unsigned, so 0xFFFFFFFF gives 4294967295 rather than -1.
     */
    fun u32(): Long = i32().toLong() and 0xffffffffL
    /**
     * Reads the high word first, then the low word.
     */
    fun i64(): Long = (u32() shl 32) or u32()
    fun f64(): Double = Double.fromBits(i64())
    fun bytes(n: Int): ByteArray { val r = b.copyOfRange(p, p + n); p += n; return r }
    fun str4(): String = String(b, p, 4, Charsets.ISO_8859_1).also { p += 4 }
    fun peek4(): String = if (p + 4 <= b.size) String(b, p, 4, Charsets.ISO_8859_1) else ""
    fun skip(n: Int) { p += n }

    /** Pascal string, padded so length+prefix is a multiple of [pad]. */
    fun pascal(pad: Int): String {
        val n = u8()
        val s = String(b, p, n, Charsets.ISO_8859_1); p += n
        // With n = 5 and pad = 4, rem = 6 % 4 = 2, so 2 bytes are skipped and 8 bytes are consumed
        // in total. With n = 3, nothing is skipped.
        val rem = (n + 1) % pad
        if (rem != 0) p += pad - rem
        return s
    }

    /** PSD unicode string (length-prefixed UTF-16BE). */
    fun ustr(): String {
        // n counts UTF-16 code units, so 2n bytes are read, and trailing NUL characters are
        // trimmed.
        val n = i32()
        val s = String(b, p, n * 2, Charsets.UTF_16BE); p += n * 2
        return s.trimEnd('\u0000')
    }
}
