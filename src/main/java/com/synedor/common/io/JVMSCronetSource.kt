/*
 * Implements CronetSource by forwarding each call to external native functions. The value returned
 * by open is kept in one field, which read, getResponse and close then pass along. So open must
 * come before the other calls, and close resets the field.
 */
package com.synedor.common.io

import com.synedor.common.AppConfig

internal class JVMSCronetSource : CronetSource {

    companion object {
        /**
         * This runs once, when the class is first initialised and before any external function is
         * called. On Windows it loads the two libraries from the resources folder's libs
         * directory, in this order. Other platforms load nothing here.
         */
        init {
            val folder = java.io.File(System.getProperty("compose.application.resources.dir"))

            when (AppConfig.platform()) {
                "windows" -> {
                    System.load(folder.absolutePath + "/libs/cronet.139.0.7249.0.dll")
                    System.load(folder.absolutePath + "/libs/cronetNative.dll")
                }
            }
        }
    }

    /**
     * -1 means no open handle; it is the value before open and after close.
     */
    private var handle: Long = -1

    @JvmName("nativeOpen")
    private external fun nativeOpen(
        request: String,
        startOffset: Long,
    ): Long

    @JvmName("nativeRead")
    private external fun nativeRead(handle: Long, buffer: ByteArray): Int

    @JvmName("nativeGetResponse")
    private external fun nativeGetResponse(handle: Long): String

    @JvmName("nativeClose")
    private external fun nativeClose(handle: Long)

    override fun open(request: String, startOffset: Long): Long {
        handle = nativeOpen(request, startOffset)
        return handle
    }

    override fun read(buffer: ByteArray): Int {
        return nativeRead(handle, buffer)
    }

    override fun getResponse(): String {
        return nativeGetResponse(handle)
    }

    override fun close() {
        nativeClose(handle)
        handle = -1
    }
}
