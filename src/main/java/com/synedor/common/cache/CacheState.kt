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

    var onAction: (JsonObjectWrapper) -> Unit = ::ignoreItem
    var titleProvider: (JsonObjectWrapper) -> String = ::emptyTitle

    private fun ignoreItem(item: JsonObjectWrapper) {}
    private fun emptyTitle(item: JsonObjectWrapper): String = ""
}
