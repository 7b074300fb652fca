package com.bravemex.qrtransfer.core

/** Thrown by MiniJson for malformed JSON and by TransferMeta for metadata it refuses. */
class JsonException(message: String) : Exception(message)
