/*
 * Declares the platform services that shared code calls: device details, locale, network type,
 * system bars, fullscreen, orientation, opening URLs, event logging and exit. The id, name,
 * version and locale getters fall back to AppConfig values, and getFlags falls back to 0, so
 * implementations override only what their platform supplies. Both system-bar setters are
 * composable and must run inside composition.
 */
package com.synedor.common.utils

import androidx.compose.runtime.Composable
import com.synedor.common.AppConfig

interface SystemInfo {

    fun getBoardSerial() : String
    fun getMacAddress() : String
    fun getModel() : String
    fun getManufacturer() : String

    fun getId(): String {
        return AppConfig.fallbackId()
    }

    fun getName(): String {
        return AppConfig.fallbackName()
    }

    fun getVersion(): String {
        return AppConfig.fallbackVersion()
    }

    fun getFlags(): Int {
        return 0
    }

    fun getLocale(): String {
        return AppConfig.fallbackLocale()
    }

    fun exitApp()
    @Composable
    fun setSystemBarsColor(color: Long)
    @Composable
    fun setSystemBarsVisible(statusBarVisible: Boolean, navigationBarVisible: Boolean, isLight: Boolean)

    fun getLanguageTag() : String
    fun getNetworkType(): String
    fun openUrl(value: String)
    fun logEvent(type : String, value : String)
    fun setFullscreen(fullscreen : Boolean)
    fun setOrientation(orientation: ScreenOrientation)

}
