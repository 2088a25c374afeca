/*
 * Tests of Playlist and of the SyncList and SyncMap containers. A Playlist holds SboxObject items
 * and a current position that select moves. load fills in missing ids and picks the current item
 * by id, falling back to the first item. previous, next and their has-checks work relative to the
 * current item.
 */
package com.synedor.common.cache

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaylistTest {
    /**
     * The middle item has no id, so load has to give it one.
     */
    private fun items() = listOf(SboxObject("""{"id":"a"}"""), SboxObject("{}"), SboxObject("""{"id":"c"}"""))

    @Test
    fun loadAssignsIdsAndNavigates() {
        val list = items()
        val p = Playlist()
        // The missing id is filled with the item's index as text, 1 here, and written into the
        // item itself; the item with id 1 then becomes current.
        p.load(list, "1")
        assertEquals("1", list[1].getString("id"))
        assertEquals("1", p.current.getString("id"))
        assertEquals("a", p.previous.getString("id"))
        assertEquals("c", p.next.getString("id"))

        assertTrue(p.select("a"))
        assertFalse(p.hasPrevious)
        assertTrue(p.hasNext)
        // At the first item, previous throws NoSuchElementException, and hasPrevious reports this
        // beforehand.
        assertThrows(NoSuchElementException::class.java) { p.previous }
        // An unknown id returns false and leaves the current item unchanged.
        assertFalse(p.select("zzz"))
        assertEquals("a", p.current.getString("id"))

        p.select("c")
        assertFalse(p.hasNext)
        assertThrows(NoSuchElementException::class.java) { p.next }
    }

    @Test
    fun unknownIdSelectsTheFirstItemAndAnEmptyListHasNone() {
        val p = Playlist()
        p.load(items(), "nope")
        assertEquals("a", p.current.getString("id"))
        p.load(emptyList(), "")
        // On an empty list, current throws NoSuchElementException but next throws
        // IllegalStateException.
        assertThrows(NoSuchElementException::class.java) { p.current }
        assertThrows(IllegalStateException::class.java) { p.next }
    }

    @Test
    fun numericIdsLoadAsText() {
        val p = Playlist()
        p.load(listOf(SboxObject("""{"id":7}"""), SboxObject("""{"id":8}""")), "")
        // No item matches the empty id, so the first item is current and next is the item with id
        // 8.
        assertEquals("8", p.next["id"].asString())
    }

    @Test
    fun syncListAndMapKeepEveryItemUnderConcurrency() = runBlocking {
        val list = SyncList()
        val map = SyncMap()
        (0 until 200).map { i ->
            launch(Dispatchers.Default) {
                list.add(i)
                map.put(i, "v$i")
            }
        }.forEach { it.join() }
        assertEquals((0 until 200).toSet(), list.toList().toSet())
        // Checking the size as well as the set catches both lost adds and duplicated ones.
        assertEquals(200, list.toList().size)
        assertTrue((0 until 200).all { map.containsKey(it) && map.get(it) == "v$it" })
        list.clear()
        map.clear()
        assertTrue(list.isEmpty())
        assertFalse(map.containsKey(1))
    }
}
