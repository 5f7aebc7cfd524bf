/*
 * Parses a PostScript-like text blob into nested Maps, Lists, Strings, Doubles, Booleans, EngName
 * and null, and renders such trees as short debug text. parse builds a Parser whose single cursor
 * i is shared by all its methods. value looks at the next byte and hands off to dict, array,
 * string or word handling, and these call value again for nested content. Malformed input does not
 * throw: an unclosed container ends at the end of the buffer, and a top-level result that is not a
 * map becomes an empty map.
 */
package com.talrito.psd

import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * Adobe "engine data" extraction — the PostScript-ish dictionary language.
 */
object EngineData {

    /** Parse an engine data blob into a value tree (Map / List / String / Double / Boolean / EngName / null). */
    @Suppress("UNCHECKED_CAST")
    fun parse(b: ByteArray): Map<String, Any?> = Parser(b).value() as? Map<String, Any?> ?: emptyMap()

    /**
     * Maps and lists nested maxDepth deep or more collapse to "{…}" or "[…]"; a list shows at most
     * 12 items, so 20 items print the first 12 and then ", …(20)]".
     */
    fun dump(v: Any?, depth: Int = 0, maxDepth: Int = 8): String = when {
        v is Map<*, *> -> if (depth >= maxDepth) "{…}" else v.entries.joinToString(", ", "{", "}") {
            "${it.key}=${dump(it.value, depth + 1, maxDepth)}"
        }
        v is List<*> -> if (depth >= maxDepth) "[…]" else {
            val s = v.take(12).joinToString(", ", "[", "") { dump(it, depth + 1, maxDepth) }
            if (v.size > 12) "$s, …(${v.size})]" else "$s]"
        }
        v is String -> "\"${v.replace("\r", "\\r").replace("\n", "\\n")}\""
        // Whole values under 1e9 print as integers (3.0 gives "3"); others print with four
        // significant digits using Locale.ROOT, so 0.123456 gives "0.1235" with a dot.
        v is Double -> if (v == kotlin.math.floor(v) && kotlin.math.abs(v) < 1e9) v.toLong().toString()
            else "%.4g".format(Locale.ROOT, v)
        else -> v.toString()
    }

    /** Recursive-descent parser over the PostScript subset engine data uses. */
    private class Parser(val b: ByteArray) {
        var i = 0

        /**
         * The NUL byte is treated as whitespace along with space, tab, LF and CR.
         */
        fun isWs(c: Int) = c == 32 || c == 9 || c == 10 || c == 13 || c == 0
        /**
         * These bytes end a bareword or name; the braces { and } are not among them.
         */
        fun isDelim(c: Int) = isWs(c) || c == '/'.code || c == '<'.code || c == '>'.code || c == '['.code || c == ']'.code || c == '('.code || c == ')'.code

        fun ws() { while (i < b.size && isWs(b[i].toInt() and 0xff)) i++ }

        fun word(): String {
            val s = i
            while (i < b.size && !isDelim(b[i].toInt() and 0xff)) i++
            return String(b, s, i - s, Charsets.ISO_8859_1)
        }

        fun value(): Any? {
            ws()
            if (i >= b.size) return null
            val c = b[i].toInt().toChar()
            return when {
                c == '<' && i + 1 < b.size && b[i + 1].toInt().toChar() == '<' -> dict()
                c == '[' -> array()
                c == '(' -> string()
                c == '/' -> { i++; EngName(word()) }
                else -> {
                    // An empty word means the cursor sits on a delimiter that starts no value,
                    // such as ')' or a lone '<'; skipping one byte there keeps every call moving
                    // forward.
                    val w = word()
                    // Words that parse as numbers, like "12" or ".5", become Double, and any other
                    // bareword stays a String.
                    when (w) {
                        "" -> { i++; null }
                        "null" -> null
                        "true" -> true
                        "false" -> false
                        else -> w.toDoubleOrNull() ?: w
                    }
                }
            }
        }

        fun dict(): Map<String, Any?> {
            // Steps past the opening "<<" that value already matched.
            i += 2
            val m = LinkedHashMap<String, Any?>()
            while (true) {
                ws()
                if (i >= b.size) break
                if (b[i].toInt().toChar() == '>' && i + 1 < b.size && b[i + 1].toInt().toChar() == '>') { i += 2; break }
                val ch = b[i].toInt().toChar()
                if (ch != '/') { i++; continue }   // skip stray tokens
                i++
                val k = word()
                // A repeated key keeps its last value, and because LinkedHashMap keeps insertion
                // order it stays in the key's first position.
                m[k] = value()
            }
            return m
        }

        fun array(): List<Any?> {
            i++
            val l = ArrayList<Any?>()
            while (true) {
                ws()
                // The closing ']' is consumed when present; if the buffer ends first, the list
                // gathered so far is returned.
                if (i >= b.size || b[i].toInt().toChar() == ']') { if (i < b.size) i++; break }
                l.add(value())
            }
            return l
        }

        // PostScript string literal -> Java string. A leading FE FF BOM marks a UTF-16BE payload;
        // anything else is decoded as ISO-8859-1.
        fun string(): String {
            i++
            val out = ByteArrayOutputStream()
            while (i < b.size) {
                // Escaped n, r and t become LF, CR and tab; any other escaped byte, such as ( ) or
                // \, is kept as itself.
                var c = b[i].toInt() and 0xff; i++
                if (c == ')'.code) break
                if (c == '\\'.code && i < b.size) {
                    val n = b[i].toInt() and 0xff; i++
                    when (n) {
                        'n'.code -> c = 0x0a; 'r'.code -> c = 0x0d; 't'.code -> c = 0x09; else -> c = n
                    }
                }
                out.write(c)
            }
            val bytes = out.toByteArray()
            // The BOM is checked after escapes are resolved, so the bytes FE FF 00 41 decode to
            // "A".
            return if (bytes.size >= 2 && (bytes[0].toInt() and 0xff) == 0xfe && (bytes[1].toInt() and 0xff) == 0xff) {
                String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
            } else String(bytes, Charsets.ISO_8859_1)
        }
    }
}
