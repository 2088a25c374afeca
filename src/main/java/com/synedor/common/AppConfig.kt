/*
 * Reads platform and app settings from JVM system properties and the default locale on each call.
 */
package com.synedor.common

import java.util.Locale

object AppConfig {
    fun platform(): String {
        val os = System.getProperty("os.name").lowercase(Locale.ROOT)
        // Any os.name without "win" or "mac" counts as linux.
        return when {
            os.contains("win") -> "windows"
            os.contains("mac") -> "macos"
            else -> "linux"
        }
    }

    /**
     * Missing or non-"true" values give false.
     */
    fun isDebugMode(): Boolean = System.getProperty("app.debug").toBoolean()
    fun isDevelopment(): Boolean = System.getProperty("app.development").toBoolean()

    /**
     * Unset properties give an empty string.
     */
    fun fallbackId(): String = System.getProperty("app.id", "")
    fun fallbackName(): String = System.getProperty("app.name", "")
    fun fallbackVersion(): String = System.getProperty("app.version", "")
    fun fallbackLocale(): String = Locale.getDefault().toLanguageTag()
}
