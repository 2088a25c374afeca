/*
 * Byte-source contract: open a request at a start offset, read into buffers, query the response
 * text, then close.
 */
package com.synedor.common.io

interface CronetSource {
    fun open(request: String, startOffset: Long): Long
    fun read(buffer: ByteArray): Int
    fun getResponse(): String
    fun close()
}
