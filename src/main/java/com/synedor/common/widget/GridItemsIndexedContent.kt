/*
 * Renders one lazy-grid cell as a NumberButton labelled with the String at itemList[index].
 */
package com.synedor.common.widget

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class GridItemsIndexedContent(
    internal val itemList: List<*>,
    internal val itemClick: ((String) -> Unit)?
) : @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // Each rendered element must be a String, or this cast throws.
        val item = itemList[index] as String
        // The remembered callback is rebuilt only when itemClick or item changes; a null itemClick
        // becomes an empty lambda.
        NumberButton(
            modifier = Modifier,
            label = item,
            onKey = remember(itemClick, item) { BoundStringCallback(itemClick ?: {}, item) }
        )
    }
}
