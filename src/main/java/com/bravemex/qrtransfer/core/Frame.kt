package com.bravemex.qrtransfer.core

/** One decoded QR frame; fields as Protocol.decodeFrame reads them. */
class Frame(
    val version: Int,
    val type: Int,
    val streamId: Long,
    val index: Long,
    val total: Long,
    val payload: ByteArray,
)
