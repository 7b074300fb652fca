/*
 * Checks that MiniJson reads every JSON value kind and escape, that it refuses malformed text, and
 * which defaults and refusals TransferMeta adds on top.
 */
package com.bravemex.qrtransfer.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** MiniJson's reading and what it and TransferMeta refuse. */
class MetaTest {
    @Test
    fun parsesEachKindOfValue() {
        assertEquals(
            mapOf("a" to listOf(1L, -2.5, 3e2, true, false, null), "s" to "q\"\\/\b\u000C\n\r\té", "o" to emptyMap<String, Any?>()),
            MiniJson.parse(""" { "a" : [1, -2.5, 3e2, true, false, null], "s": "q\"\\\/\b\f\n\r\t\u00e9", "o": {} } """),
        )
    }

    @Test
    fun refusesMalformedJson() {
        // Each input is used as the assertion message, so a failure names the text that was
        // wrongly accepted.
        for (bad in listOf("", "{", "[1,]", "{\"a\" 1}", "\"open", "\"\\x\"", "\"\\u12\"", "01", "tru", "{} {}", "\"a\tb\"")) {
            assertThrows(bad, JsonException::class.java) { MiniJson.parse(bad) }
        }
    }

    @Test
    fun metaRefusesWhatItCannotTrust() {
        val sha = "AB".repeat(32)
        val meta = TransferMeta.parse("""{"v":1,"name":"n","size":5,"sha256":"$sha"}""".toByteArray())
        // A missing type defaults to application/octet-stream, and the digest is lowercased.
        assertEquals(listOf("application/octet-stream", sha.lowercase()), listOf(meta.type, meta.sha256))
        // Refused in turn: a non-object, version 2, a missing name, a missing size, a missing
        // sha256, a negative size, and a sha256 that is not 64 hex characters.
        for (bad in listOf("[]", """{"v":2}""", """{"v":1}""", """{"v":1,"name":"n"}""", """{"v":1,"name":"n","size":5}""",
            """{"v":1,"name":"n","size":-1,"sha256":"$sha"}""", """{"v":1,"name":"n","size":1,"sha256":"abc"}""")) {
            assertThrows(bad, JsonException::class.java) { TransferMeta.parse(bad.toByteArray()) }
        }
    }
}
