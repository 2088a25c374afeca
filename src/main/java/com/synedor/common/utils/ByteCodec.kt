/*
 * Declares a two-way conversion between strings and byte arrays.
 */
package com.synedor.common.utils

interface ByteCodec {
    fun encode(data: String): ByteArray
    fun decode(data: ByteArray): String
}
