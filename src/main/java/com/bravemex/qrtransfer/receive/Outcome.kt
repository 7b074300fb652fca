package com.bravemex.qrtransfer.receive

import android.net.Uri

/** Result of a finished receive. Posted to the main thread. */
sealed interface Outcome {
    data class Saved(
        val name: String,
        val size: Long,
        val mimeType: String,
        val uri: Uri,
    ) : Outcome

    /**
     * The message is shown to the user as is; ReceiveSession.finish builds it from the exception
     * or a fixed fallback.
     */
    data class Failed(val message: String) : Outcome
}
