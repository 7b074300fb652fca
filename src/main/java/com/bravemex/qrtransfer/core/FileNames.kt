package com.bravemex.qrtransfer.core

object FileNames {
    private const val MAX_LENGTH = 120
    private const val MAX_EXTENSION = 16
    private const val FALLBACK = "received-file"

    /** Control characters and those that file systems reserve. */
    private val UNSAFE = Regex("[\\x00-\\x1f\\x7f\"*/:<>?\\\\|]")

    /**
     * The sender's name made safe as a file name: path parts dropped, unsafe characters replaced,
     * never empty, and cut to [MAX_LENGTH] while keeping its extension.
     */
    fun sanitize(name: String): String {
        val base = name.substringAfterLast('/').substringAfterLast('\\')
        // Leading dots would hide the file, and "." or ".." would name a folder.
        val clean = UNSAFE.replace(base, "_").trim().trimStart('.').trimEnd('.', ' ')
        if (clean.isEmpty()) return FALLBACK
        if (clean.length <= MAX_LENGTH) return clean
        val ext = clean.substringAfterLast('.', "")
        if (ext.isEmpty() || ext.length > MAX_EXTENSION) return clean.take(MAX_LENGTH)
        return clean.take(MAX_LENGTH - ext.length - 1).trimEnd('.', ' ') + "." + ext
    }
}
