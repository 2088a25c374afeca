/*
 * Binds nativeCall to a native library, which is loaded from the Compose resources directory on
 * Windows.
 */
package com.synedor.common.utils

import com.synedor.common.AppConfig
import java.io.File

object NativeUtils {
    /**
     * The init block runs on first access to NativeUtils, so the library loads before any
     * nativeCall runs.
     */
    init {
        val path= File(System.getProperty("compose.application.resources.dir"))
        if (AppConfig.platform() == "windows") {
            System.load(path.absolutePath+"/libs/sboxNative.dll")
        }
    }
    external fun nativeCall(input: String,callback:NativeCallback = KotlinNativeCallback): String
}
