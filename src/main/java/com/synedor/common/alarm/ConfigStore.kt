/*
 * Holds the app configuration, loaded once at object initialization. Loading asks native code for
 * an AES key and IV, then decrypts config.dat under the file root. saveConfig encrypts it back
 * with the same key and IV, and getBearerTokens reads the auth tokens from it.
 */
package com.synedor.common.alarm

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.synedor.common.cache.SboxObject
import com.synedor.common.utils.CryptoProvider
import com.synedor.common.utils.FileAccessProvider
import com.synedor.common.utils.NativeUtils
import io.ktor.client.plugins.auth.providers.BearerTokens

object ConfigStore {
    var config: SboxObject = SboxObject()
        private set
    /**
     * Set only in init; saveConfig reuses this key and IV.
     */
    private var aesKey: String = ""
    private var aesIv: String = ""
    /**
     * Compose state, so any UI reading it recomposes when it changes.
     */
    var isLoggedIn by mutableStateOf(false)

    init {
        try {
            val init = SboxObject().apply {
                this["api"] = "sys"
                this["func"] = "cInfo"
            }
            val resp = SboxObject(NativeUtils.nativeCall(init.toJsonString()))
            aesKey = resp["iKey"].asString("")
            aesIv = resp["iIv"].asString("")
            val path = "${FileAccessProvider.create().getRootPath()}/config.dat"
            val aes = CryptoProvider.create()
            // If any step throws, the exception is swallowed and config keeps its initial empty
            // SboxObject.
            config = SboxObject(aes.decrypt(FileAccessProvider.create().readFileToString(path), aesKey, aesIv))
        } catch (e: Exception) {}
    }

    fun saveConfig() {
        try {
            val path = "${FileAccessProvider.create().getRootPath()}/config.dat"
            FileAccessProvider.create().writeFileText(path, CryptoProvider.create().encrypt(config.toJsonString(), aesKey, aesIv))
        } catch (e: Exception) {}
    }

    fun getBearerTokens(): BearerTokens? {
        return try {
            // Returns null if either token lookup throws; both tokens come from the auth field of
            // config.
            BearerTokens(accessToken = config["auth"].getField("accessToken").asString(),
                refreshToken = config["auth"].getField("refreshToken").asString())
        } catch (e: Exception) { null }
    }
}
