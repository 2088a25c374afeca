package com.synedor.common.utils

interface ByteCodec {
    fun encode(data: ByteArray): String
    fun decode(data: String): ByteArray
}
