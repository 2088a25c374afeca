/*
 * Implements getData by prefixing the input with fixed text, so "abc" becomes "Kotlin processed:
 * abc".
 */
package com.synedor.common.utils

object KotlinNativeCallback : NativeCallback {
    override fun getData(input: String): String {
        return "Kotlin processed: $input"
    }
}
