/*
 * Declares string encryption and decryption, both driven by key and IV strings.
 */
package com.synedor.common.utils

interface Crypto {
    fun encrypt(data: String, key: String, iv: String): String
    fun decrypt(data: String, key: String, iv: String): String
}
