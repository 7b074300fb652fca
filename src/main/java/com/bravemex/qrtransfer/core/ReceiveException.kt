package com.bravemex.qrtransfer.core

/**
 * A refused transfer, carrying WHICH phase failed in [reason]. [message] stays
 * for display and logging.
 */
class ReceiveException(
    val reason: Reason,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {

    /**
     * Lets callers branch on the failing phase without parsing [message].
     */
    enum class Reason {
        /** Not every chunk has arrived yet. */
        INCOMPLETE,

        /** A chunk was corrupted in transport. */
        TRANSPORT_CORRUPT,

        /** The transfer is encrypted and needs its password. */
        PASSWORD_REQUIRED,

        /** The key or password is wrong. */
        WRONG_KEY,

        /** The manifest or metadata is invalid. */
        BAD_METADATA,

        /** A checksum of reassembled content did not match. */
        CHECKSUM,
    }
}
