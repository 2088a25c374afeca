/*
 * Supplies ByteCodec instances; each create call returns a new GzipCodec.
 */
package com.synedor.common.utils

object ByteCodecProvider {
    fun create(): ByteCodec = GzipCodec()
}
