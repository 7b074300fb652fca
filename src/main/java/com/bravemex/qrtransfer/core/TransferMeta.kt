/*
 * Describes a file by name, media type, size and SHA-256 digest. parse builds it from UTF-8 JSON
 * metadata, which must be an object whose "v" equals 1. The name, size and sha256 fields are
 * required, and a missing type falls back to application/octet-stream.
 */
package com.bravemex.qrtransfer.core

class TransferMeta(
    val name: String,
    val type: String,
    val size: Long,
    val sha256: String,   // lowercase hex SHA-256 digest
) {
    companion object {
        @Throws(JsonException::class)
        fun parse(json: ByteArray): TransferMeta {
            val value = MiniJson.parse(String(json, Charsets.UTF_8))
            @Suppress("UNCHECKED_CAST")
            val o = value as? Map<String, Any?> ?: throw JsonException("metadata is not an object")
            if (o["v"] != 1L) throw JsonException("unsupported metadata version")
            val name = o["name"] as? String ?: throw JsonException("missing name")
            val type = o["type"] as? String ?: "application/octet-stream"
            val size = o["size"] as? Long ?: throw JsonException("missing size")
            // Lowercasing before the hex check means an uppercase digest is accepted and stored in
            // lowercase.
            val sha256 = (o["sha256"] as? String ?: throw JsonException("missing sha256"))
                .lowercase()
            if (size < 0 || !sha256.matches(Regex("[0-9a-f]{64}"))) {
                throw JsonException("invalid metadata")
            }
            return TransferMeta(name, type, size, sha256)
        }
    }
}
