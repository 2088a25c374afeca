/*
 * Form-encodes text as UTF-8, so spaces become "+" and "a&b" becomes "a%26b".
 */
package com.synedor.common.utils

import java.net.URLEncoder

class UrlEncoderImpl : StringTransform {
    override fun transform(input: String): String {
        return URLEncoder.encode(input, "UTF-8")
    }
}
