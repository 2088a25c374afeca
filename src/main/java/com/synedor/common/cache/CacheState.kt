/*
 * Holds process-wide shared state in one object: a mutable item list, read-only shown and ready
 * flags, and two replaceable callbacks.
 */
package com.synedor.common.cache

import androidx.compose.runtime.mutableStateOf

object CacheState {
    val items = ArrayList<JsonObjectWrapper>()

    private val shownState = mutableStateOf(false)
    val isShown: Boolean
        get() = shownState.value

    val label = "poster"

    private var ready = false
    val isReady: Boolean get() = ready

    /**
     * Both callbacks start as do-nothing defaults, and callApp answers with an empty string until
     * a replacement is assigned.
     */
    var onAction: (JsonObjectWrapper) -> Unit = ::ignoreItem
    // The app answers the module's requests, such as {"func":"getAppName"} and {"func":"refreshToken"}
    var callApp: (JsonObjectWrapper) -> String = ::noAnswer

    private fun ignoreItem(item: JsonObjectWrapper) {}
    private fun noAnswer(item: JsonObjectWrapper): String = ""
}
