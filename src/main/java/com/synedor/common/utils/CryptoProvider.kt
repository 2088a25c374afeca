package com.synedor.common.utils

fun createCrypto(): Crypto = AesCrypto()
