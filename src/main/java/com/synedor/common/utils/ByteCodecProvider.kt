package com.synedor.common.utils

fun createByteCodec(): ByteCodec = GzipCodec()
