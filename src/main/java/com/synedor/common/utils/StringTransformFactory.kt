/*
 * Returns a new UrlEncoderImpl as the StringTransform on each call.
 */
package com.synedor.common.utils

fun createTransform(): StringTransform {
    return UrlEncoderImpl()
}
