package com.bravemex.qrtransfer.core

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/** Where Receiver keeps chunk payloads, each at index * chunkSize. */
interface ChunkStore {
    @Throws(IOException::class)
    fun reset(total: Int, chunkSize: Int)

    @Throws(IOException::class)
    fun write(index: Int, bytes: ByteArray)

    /** The first [length] bytes, padding of the last chunk cut off. */
    @Throws(IOException::class)
    fun read(length: Int): ByteArray
}

class MemoryChunkStore : ChunkStore {
    private var data = ByteArray(0)
    private var chunkSize = 0

    override fun reset(total: Int, chunkSize: Int) {
        data = ByteArray(total * chunkSize)
        this.chunkSize = chunkSize
    }

    override fun write(index: Int, bytes: ByteArray) {
        bytes.copyInto(data, index * chunkSize)
    }

    override fun read(length: Int): ByteArray = data.copyOf(length)
}

/** Keeps chunks on disk, so a large transfer does not have to fit in memory. */
class FileChunkStore(private val file: File) : ChunkStore {
    private var chunkSize = 0

    override fun reset(total: Int, chunkSize: Int) {
        delete()
        file.parentFile?.mkdirs()
        this.chunkSize = chunkSize
    }

    override fun write(index: Int, bytes: ByteArray) {
        RandomAccessFile(file, "rw").use {
            it.seek(index.toLong() * chunkSize)
            it.write(bytes)
        }
    }

    override fun read(length: Int): ByteArray =
        RandomAccessFile(file, "r").use { ByteArray(length).also { out -> it.readFully(out) } }

    fun delete() {
        file.delete()
    }
}
