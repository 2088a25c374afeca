/*
 * Declares how code reads and writes files as text or bytes, checks that a path exists, and gets
 * or sets a root path; text reads default to UTF-8.
 */
package com.synedor.common.utils

interface FileAccess {
    fun getRootPath(): String
    fun setRootPath(path: String)

    fun readFileToString(path: String, encoding: String = "UTF-8"): String
    fun readFileBytes(path: String): ByteArray
    fun writeFileText(path: String, content: String)
    fun writeFileBytes(path: String, content: ByteArray)
    fun exists(path: String): Boolean

}
