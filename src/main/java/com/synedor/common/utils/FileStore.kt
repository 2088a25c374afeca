/*
 * Works out a per-app root folder for stored files, creates it, and wraps Apache Commons IO reads,
 * writes and existence checks on any path. The root is kept in a companion field that every
 * instance shares, but only setRootPath writes it, so getRootPath recomputes the default on each
 * call until a root is set.
 */
package com.synedor.common.utils

import com.synedor.common.AppConfig
import com.synedor.common.cache.JsonObjectWrapper
import com.synedor.common.cache.CacheState
import java.io.File
import java.util.Locale
import org.apache.commons.io.FileUtils

class FileStore : FileAccess {
    /**
     * The app name is the result of CacheState.callApp for a request whose func is getAppName,
     * with spaces removed; for example, "My App" on macOS gives home/Library/Application
     * Support/MyApp/UserData/File, and on Linux it gives home/.myapp/UserData/File.
     */
    override fun getRootPath() = rootPath ?: run {
        val appName =
            CacheState.callApp(
                JsonObjectWrapper().apply { set("func", "getAppName") }
            ).replace(" ", "").trim()
        if (AppConfig.isDevelopment()) {
            "D:/${appName}_Data/File".apply {
                try {
                    // forceMkdir also creates missing parent folders; any failure is ignored and
                    // the path is still returned.
                    FileUtils.forceMkdir(File(this))
                } catch (_: Exception) {
                }
            }
        } else {
            when (AppConfig.platform()) {
                "windows" -> "${System.getenv("APPDATA")}/$appName/UserData/File"
                "macos" -> "${System.getProperty("user.home")}/Library/Application Support/$appName/UserData/File"
                else -> "${System.getProperty("user.home")}/." + appName.lowercase() + "/UserData/File"
            }.apply {
                try {
                    FileUtils.forceMkdir(File(this))
                } catch (_: Exception) {
                }
            }
        }
    }

    override fun setRootPath(path: String) {
        // The folder is created first, so if that throws, the previously stored root stays in
        // place.
        FileUtils.forceMkdir(File(path))
        rootPath = path
    }

    /**
     * charset is a charset name; an unknown name makes the read throw.
     */
    override fun readFileToString(
        path: String,
        charset: String,
    ): String = FileUtils.readFileToString(File(path), charset)

    override fun readFileBytes(path: String): ByteArray = FileUtils.readFileToByteArray(File(path))

    override fun writeFileText(
        path: String,
        text: String,
    ) {
        // Text is always written as UTF-8, whatever charset a caller later reads it with.
        FileUtils.writeStringToFile(File(path), text, Charsets.UTF_8)
    }

    override fun writeFileBytes(
        path: String,
        bytes: ByteArray,
    ) {
        FileUtils.writeByteArrayToFile(File(path), bytes)
    }

    override fun exists(path: String): Boolean = File(path).exists()

    companion object {
        // The root a caller set; every FileStore the provider creates reads it
        private var rootPath: String? = null
    }
}
