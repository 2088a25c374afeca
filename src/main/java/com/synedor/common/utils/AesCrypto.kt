/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding, carrying ciphertext as
 * Base64 text. Both directions build the key and IV the same way from caller strings: each is
 * hashed with SHA-256 and written as lowercase hex, and a prefix of that hex text is used as raw
 * bytes. A decrypt call therefore needs the same key and iv strings the encrypt call got.
 */
package com.synedor.common.utils

import java.nio.charset.Charset
import java.security.Key
import java.security.MessageDigest
import java.security.spec.AlgorithmParameterSpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesCrypto : Crypto {
    override fun encrypt(data: String, key: String, iv: String): String {
        var encryptedString: String = ""
        try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, createKey(key), createIv(iv))
            // Plain text goes in as UTF-8 bytes, and decrypt reads the result back as UTF-8.
            encryptedString = Base64.getEncoder().encodeToString(cipher.doFinal(data.toByteArray()))
        } catch (e: Exception) {
            // Unlike decrypt, any failure here is printed and the empty result is returned.
            e.printStackTrace()
        }
        return encryptedString
    }

    override fun decrypt(data: String, key: String, iv: String): String {
        var decryptedString: String = ""
        try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, createKey(key), createIv(iv))
            val decoded = Base64.getDecoder().decode(data)
            decryptedString = String(cipher.doFinal(decoded))
        } catch (e: Exception) {
            e.printStackTrace()
            throw e // bad data or a wrong key is an error, not an empty text
        }
        return decryptedString
    }

    private fun ByteArray.toHex(): String {
        val sb = StringBuilder()
        for (b in this) {
            // %02x pads to two digits and treats bytes as unsigned, so 0x0A gives "0a" and -1
            // gives "ff"; the 32 digest bytes become 64 characters.
            val appendString = String.format("%02x", b)
            sb.append(appendString)
        }
        return sb.toString()
    }

    private fun String.sha256Hex(): String {
        var encodedHex = ""

        try {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(this.toByteArray())
            encodedHex = digest.digest().toHex()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return encodedHex
    }

    private fun createIv(value: String): AlgorithmParameterSpec? {
        try {
            val ivInputHex = value.sha256Hex()
            // The first 16 hex characters are used as UTF-8 bytes, not decoded, which gives the
            // 16-byte IV that AES-CBC needs.
            val ivHex = ivInputHex.substring(0, 16)

            val ivBytes = ivHex.toByteArray(charset = Charset.forName("UTF-8"))
            return IvParameterSpec(ivBytes)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun createKey(value: String): Key? {
        try {
            val keyInputHex = value.sha256Hex()
            // 32 hex characters encode to 32 bytes, so SecretKeySpec gets a 256-bit AES key.
            val keyHex = keyInputHex.substring(0, 32)

            val keyBytes = keyHex.toByteArray(charset = Charset.forName("UTF-8"))

            return SecretKeySpec(keyBytes, "AES")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

}
