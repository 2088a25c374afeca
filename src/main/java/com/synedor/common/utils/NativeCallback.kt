/*
 * Declares a string-in, string-out callback that is handed to native code.
 */
package com.synedor.common.utils

interface NativeCallback {
    fun getData(input: String): String
}
