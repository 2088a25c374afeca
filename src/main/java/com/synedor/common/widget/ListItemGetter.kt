package com.synedor.common.widget

class ListItemGetter<T>(private val items: List<T>) : (Int) -> T? {

    // Looks the item up (failing on a bad index) but always yields null.
    override fun invoke(itemIndex: Int): T? {
        items[itemIndex]
        return null
    }
}
