/*
 * Turns an ordered item list into id-keyed lookup and neighbour maps and tracks one current item.
 * load rebuilds both maps and picks where to start, and select moves the cursor. current, previous
 * and next resolve through these maps and throw when a neighbour is absent, so callers check
 * hasPrevious or hasNext first.
 */
package com.synedor.common.cache

import java.util.NoSuchElementException

class Playlist {
    private val byId = LinkedHashMap<String, JsonObjectWrapper>()
    // Item id -> (previous id, next id); an empty id means there is no neighbour on that side.
    private val neighbors = LinkedHashMap<String, Pair<String?, String?>>()
    private var currentId: String = ""

    fun load(list: List<JsonObjectWrapper>, id: String) {
        byId.clear()
        neighbors.clear()
        currentId = ""

        list.forEachIndexed { i, item ->
            val idStr = if (item.hasKey("id")) item["id"].asString() else "$i"
            if (!item.hasKey("id")) {
                item.put("id", idStr)
            }
            // A duplicate id overwrites the earlier entry, so the later item and its neighbours
            // win.
            byId[idStr] = item

            // Neighbour ids are derived again from the neighbouring item itself, because the next
            // item has not yet been given an id.
            val prev = if (i > 0) {
                val p = list[i - 1]
                if (p.hasKey("id")) p["id"].asString() else "${i - 1}"
            } else ""

            val next = if (i < list.size - 1) {
                val n = list[i + 1]
                if (n.hasKey("id")) n["id"].asString() else "${i + 1}"
            } else ""

            neighbors[idStr] = Pair(prev, next)
        }

        // An empty or unknown id falls back to the first item. An empty list leaves currentId
        // empty, so current then throws.
        currentId = if (id.isNotEmpty() && byId.containsKey(id)) {
            id
        } else if (list.isNotEmpty()) {
            list.first()["id"].asString("")
        } else ""
    }

    fun select(id: String): Boolean {
        return if (byId.containsKey(id)) {
            currentId = id
            true
        } else false
    }

    val current: JsonObjectWrapper
        get() = byId[currentId]
            ?: throw NoSuchElementException("Current ID '$currentId' not found in playlist")

    val previous: JsonObjectWrapper
        get() {
            // A missing entry, as after loading an empty list, throws IllegalStateException, which
            // is distinct from being at the first item.
            val prevId = neighbors[currentId]?.first
                ?: throw IllegalStateException("No navigation info for current ID '$currentId'")
            if (prevId.isEmpty()) throw NoSuchElementException("No previous item for current ID '$currentId'")
            return byId[prevId]
                ?: throw NoSuchElementException("Previous ID '$prevId' not found in playlist")
        }

    val next: JsonObjectWrapper
        get() {
            val nextId = neighbors[currentId]?.second
                ?: throw IllegalStateException("No navigation info for current ID '$currentId'")
            if (nextId.isEmpty()) throw NoSuchElementException("No next item for current ID '$currentId'")
            return byId[nextId]
                ?: throw NoSuchElementException("Next ID '$nextId' not found in playlist")
        }

    /**
     * Returns false instead of throwing when the current id has no entry in the neighbour map.
     */
    val hasPrevious: Boolean
        get() = neighbors[currentId]?.first?.isNotEmpty() == true

    val hasNext: Boolean
        get() = neighbors[currentId]?.second?.isNotEmpty() == true
}
