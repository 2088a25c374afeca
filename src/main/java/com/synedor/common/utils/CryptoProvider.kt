/*
 * Supplies Crypto instances; each create call returns a new AesCrypto.
 */
package com.synedor.common.utils

object CryptoProvider {
    fun create(): Crypto = AesCrypto()
}
