/*
 * Checks what FileNames.sanitize does to a sender's file name and what Saver.mimeType does to its
 * type.
 */
package com.bravemex.qrtransfer.core

import com.bravemex.qrtransfer.receive.Saver
import org.junit.Assert.assertEquals
import org.junit.Test

/** What a sender's name and type become on this device. */
class NamesTest {
    @Test
    fun fileNamesAreMadeSafe() {
        assertEquals("passwd", FileNames.sanitize("../../etc/passwd"))
        assertEquals("evil.exe", FileNames.sanitize("C:\\Users\\evil.exe"))
        // The colon, the star and the control character each become an underscore.
        assertEquals("a_b_c_.txt", FileNames.sanitize("a:b*c\u0001.txt"))
        assertEquals("profile", FileNames.sanitize(".profile"))
        assertEquals("received-file", FileNames.sanitize(" .. "))
        // 300 x's plus ".tar.gz" become 117 x's plus ".gz": the name is cut to 120 characters and
        // only the last extension is kept.
        val long = FileNames.sanitize("x".repeat(300) + ".tar.gz")
        assertEquals(120 to "xxx.gz", long.length to long.takeLast(6))
    }

    @Test
    fun mimeTypesAreCheckedAndStripped() {
        assertEquals("text/plain", Saver.mimeType("Text/Plain; charset=utf-8"))
        assertEquals("application/vnd.ms-excel", Saver.mimeType("application/vnd.ms-excel"))
        // An embedded line break makes the type invalid, so it falls back rather than being
        // stripped.
        assertEquals("application/octet-stream", Saver.mimeType("text/html\r\nX: y"))
        assertEquals("application/octet-stream", Saver.mimeType("nonsense"))
    }
}
