package com.synedor.common.widget

import com.synedor.common.cache.JsonObjectWrapper
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString

/**
 * Reads an item's display name from the [StringResource] it holds under "nameRes".
 */
internal class StringResourceLoader(private val item: JsonObjectWrapper) {
    suspend fun run(scope: CoroutineScope): String =
        getString(item["nameRes"].value as StringResource)
}
