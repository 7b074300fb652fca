/*
 * A recursive-descent parser over one string: Parser keeps the text and a cursor, value dispatches
 * on the first non-space character, and each helper moves pos past what it consumed. parse accepts
 * only white space after the top-level value. Every error becomes a JsonException naming the
 * cursor position.
 */
package com.bravemex.qrtransfer.core

/**
 * Just enough JSON for the transfer metadata: objects become Map<String, Any?>, arrays lists,
 * whole numbers Long, other numbers Double.
 */
object MiniJson {
    /**
     * Group 1 is the integer part, with no leading zeros except a lone 0 and no plus sign; group 2
     * is the fraction and group 3 the exponent.
     */
    private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
    private val ESCAPES = mapOf('"' to '"', '\\' to '\\', '/' to '/', 'b' to '\b', 'f' to '\u000C', 'n' to '\n', 'r' to '\r', 't' to '\t')

    @Throws(JsonException::class)
    fun parse(text: String): Any? = Parser(text).run {
        val value = value()
        // Trailing text is refused, so "{} x" fails even though "{}" parsed.
        if (skip() != text.length) fail("trailing characters")
        value
    }

    private class Parser(val s: String) {
        var pos = 0

        fun skip(): Int {
            while (pos < s.length && s[pos] in " \t\r\n") pos++
            return pos
        }

        fun fail(what: String): Nothing = throw JsonException("$what at $pos")

        /** Consumes [c] after any white space if it is next. */
        fun take(c: Char): Boolean = (skip() < s.length && s[pos] == c).also { if (it) pos++ }

        fun expect(c: Char) { if (!take(c)) fail("expected '$c'") }

        fun value(): Any? = when (if (skip() < s.length) s[pos] else fail("unexpected end")) {
            '{' -> LinkedHashMap<String, Any?>().also { out ->
                pos++
                if (!take('}')) {
                    // After a comma another key is required, so a trailing comma as in {"a":1,}
                    // fails in string at its opening quote. A repeated key overwrites the earlier
                    // value but keeps its first place in the map.
                    do {
                        val key = string()
                        expect(':')
                        out[key] = value()
                    } while (take(','))
                    expect('}')
                }
            }
            '[' -> ArrayList<Any?>().also { out ->
                pos++
                if (!take(']')) {
                    do out.add(value()) while (take(','))
                    expect(']')
                }
            }
            '"' -> string()
            't' -> word("true", true)
            'f' -> word("false", false)
            'n' -> word("null", null)
            else -> number()
        }

        fun word(w: String, v: Any?): Any? {
            // Only the exact word is consumed; anything left over, as in "truex", fails at the
            // next expect or the trailing check.
            if (!s.startsWith(w, pos)) fail("unexpected character")
            pos += w.length
            return v
        }

        fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                val c = if (pos < s.length) s[pos++] else fail("unterminated string")
                when {
                    c == '"' -> return out.toString()
                    // Raw characters below a space must be escaped in JSON, so they are refused
                    // here.
                    c < ' ' -> fail("control character in string")
                    c != '\\' -> out.append(c)
                    // pos is on the u, so the four hex digits are at pos+1 to pos+4 and pos += 5
                    // skips past them; a surrogate pair arrives as two escapes and is joined in
                    // the builder.
                    pos < s.length && s[pos] == 'u' -> {
                        val hex = s.substring(pos + 1, minOf(pos + 5, s.length))
                        if (hex.length != 4 || hex.any { Character.digit(it, 16) < 0 }) fail("bad \\u escape")
                        out.append(hex.toInt(16).toChar())
                        pos += 5
                    }
                    else -> out.append(ESCAPES[s.getOrNull(pos++)] ?: fail("bad escape"))
                }
            }
        }

        fun number(): Any {
            // The match must begin exactly at pos. A lone "-" does not match, and "01" stops after
            // the 0, so the following 1 fails in the caller.
            val m = NUMBER.matchAt(s, pos) ?: fail("unexpected character")
            pos = m.range.last + 1
            // A whole number too large for a Long is kept as a Double.
            if (m.groupValues[2].isEmpty() && m.groupValues[3].isEmpty()) m.value.toLongOrNull()?.let { return it }
            return m.value.toDouble()
        }
    }
}
