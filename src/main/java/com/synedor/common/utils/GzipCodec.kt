/*
 * Gzip-compresses a string's UTF-8 bytes into a byte array and inflates such an array back to
 * text, rejecting blank results.
 */
package com.synedor.common.utils

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

class GzipCodec : ByteCodec {
    override fun encode(data: String): ByteArray {
        val bos =
            ByteArrayOutputStream(data.length).also {
                GZIPOutputStream(it).apply {
                    write(data.toByteArray())
                    // Closing finishes the gzip stream and writes its trailer, so it must happen
                    // before the buffer's bytes are read.
                    close()
                }
            }
        return bos.toByteArray().also { bos.close() }
    }

    override fun decode(data: ByteArray): String {
        val bis = ByteArrayInputStream(data)
        val gis = GZIPInputStream(bis)
        val br = BufferedReader(InputStreamReader(gis, "UTF-8"))
        val buffered = StringBuilder()
        buffered.append(br.readText())
        br.close()
        gis.close()
        bis.close()
        // An empty or whitespace-only decoded text throws IllegalStateException.
        return buffered.toString().ifBlank { error("result isBlank.") }
    }
}
