package com.bravemex.qrtransfer.receive

import java.util.BitSet

/**
 * A snapshot taken on the receiving thread and posted to the main thread. framesPerSecond counts
 * frames over the last two seconds, so it lags sudden changes.
 */
data class Progress(
    val total: Int,
    val received: Int,
    /** True once the manifest is known. */
    val hasManifest: Boolean,
    /** Present if the encrypted meta is readable; null when the stream is
     * password-protected or the meta could not be read. */
    val fileName: String?,
    val fileSize: Long?,
    val duplicates: Int,
    val framesPerSecond: Double,
    /** Received chunk indexes. Treat as read-only. */
    val map: BitSet,
    val complete: Boolean,
    /** True in the first snapshot after a new stream replaced the
     * previous one. */
    val streamRestarted: Boolean,
    /** Milliseconds since this transfer started (0 until the stream
     * total is known); restarted with each new stream. */
    val elapsedMs: Long,
    /** Rough time remaining, null until enough data has arrived for it
     * to mean anything. */
    val etaMs: Long?,
)
