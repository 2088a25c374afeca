/*
 * Declares a single string-to-string transformation.
 */
package com.synedor.common.utils

interface StringTransform {
    fun transform(input: String): String
}
