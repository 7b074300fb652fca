/*
 * Holds a file's parsed TransferMeta together with its data bytes.
 */
package com.bravemex.qrtransfer.core

class ReceivedFile(val meta: TransferMeta, val data: ByteArray)
