/*
 * Thrown when a frame, manifest or length fails a protocol check.
 */
package com.bravemex.qrtransfer.core

class ProtocolException(message: String) : Exception(message)
