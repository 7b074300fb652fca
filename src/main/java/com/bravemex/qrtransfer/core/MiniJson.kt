package com.bravemex.qrtransfer.core

/**
 * Just enough JSON for the transfer metadata: objects become Map<String, Any?>, arrays lists,
 * whole numbers Long, other numbers Double.
 */
object MiniJson {
    @Throws(JsonException::class)
    fun parse(text: String): Any? {
        val p = Parser(text)
        val value = p.value()
        p.skipSpace()
        if (p.pos != text.length) throw JsonException("trailing characters at ${p.pos}")
        return value
    }

    private class Parser(val s: String) {
        var pos = 0

        fun skipSpace() {
            while (pos < s.length && s[pos] in " \t\r\n") pos++
        }

        private fun fail(what: String): Nothing = throw JsonException("$what at $pos")

        private fun expect(c: Char) {
            if (pos >= s.length || s[pos] != c) fail("expected '$c'")
            pos++
        }

        fun value(): Any? {
            skipSpace()
            if (pos >= s.length) fail("unexpected end")
            return when (s[pos]) {
                '{' -> obj()
                '[' -> array()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        private fun word(w: String, v: Any?): Any? {
            if (!s.startsWith(w, pos)) fail("unexpected character")
            pos += w.length
            return v
        }

        private fun obj(): Map<String, Any?> {
            expect('{')
            val out = LinkedHashMap<String, Any?>()
            skipSpace()
            if (pos < s.length && s[pos] == '}') { pos++; return out }
            while (true) {
                skipSpace()
                val key = string()
                skipSpace()
                expect(':')
                out[key] = value()
                skipSpace()
                if (pos < s.length && s[pos] == ',') { pos++; continue }
                expect('}')
                return out
            }
        }

        private fun array(): List<Any?> {
            expect('[')
            val out = ArrayList<Any?>()
            skipSpace()
            if (pos < s.length && s[pos] == ']') { pos++; return out }
            while (true) {
                out.add(value())
                skipSpace()
                if (pos < s.length && s[pos] == ',') { pos++; continue }
                expect(']')
                return out
            }
        }

        private fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                if (pos >= s.length) fail("unterminated string")
                val c = s[pos++]
                when {
                    c == '"' -> return out.toString()
                    c < ' ' -> fail("control character in string")
                    c != '\\' -> out.append(c)
                    pos >= s.length -> fail("unterminated string")
                    else -> when (val e = s[pos++]) {
                        '"', '\\', '/' -> out.append(e)
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000C')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            val hex = s.substring(pos, minOf(pos + 4, s.length))
                            if (hex.length != 4 || hex.any { Character.digit(it, 16) < 0 }) fail("bad \\u escape")
                            out.append(hex.toInt(16).toChar())
                            pos += 4
                        }
                        else -> fail("bad escape")
                    }
                }
            }
        }

        private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")

        private fun number(): Any {
            val m = NUMBER.matchAt(s, pos) ?: fail("unexpected character")
            pos = m.range.last + 1
            val text = m.value
            // A whole number too large for a Long is kept as a Double.
            if (m.groupValues[2].isEmpty() && m.groupValues[3].isEmpty()) text.toLongOrNull()?.let { return it }
            return text.toDouble()
        }
    }
}
