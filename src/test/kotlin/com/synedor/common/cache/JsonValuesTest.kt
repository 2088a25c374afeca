/*
 * Tests of the SboxObject, SboxArray and SboxValue JSON wrappers: parsing and writing back,
 * editing, typed getters with defaults, conversions, and the coerceObject and toJsonArray helpers.
 * The assertions fix the rules callers depend on. Whole numbers read as Long, null members and
 * elements are dropped, and text that cannot be parsed gives an empty container. A mismatched type
 * throws IllegalArgumentException unless a default is given.
 */
package com.synedor.common.cache

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonValuesTest {
    /**
     * Covers each JSON type, a null member, and a null inside a nested array.
     */
    private val json = """{"s":"x","n":3,"d":1.5,"b":true,"z":null,"o":{"k":[1,"two",{"deep":false},null]}}"""

    @Test
    fun parsesAndWritesBackNestedJson() {
        val o = SboxObject(json)
        // Whole numbers parse as Long and fractions as Double.
        assertEquals(3L, o["n"].value)
        assertEquals(1.5, o["d"].value)
        assertEquals(true, o["b"].value)
        // A null member is not kept, and a null array element is dropped too, so k has 3 items and
        // the written JSON omits both nulls.
        assertFalse(o.containsKey("z"))
        assertEquals(false, o["o"].getField("k").getItem(2).getField("deep").value)
        assertEquals(3, o["o"].getField("k").asArray().size())
        assertEquals("""{"s":"x","n":3,"d":1.5,"b":true,"o":{"k":[1,"two",{"deep":false}]}}""", o.toJsonString())
        // Text that is not JSON, or JSON of the other container kind, gives an empty container
        // instead of an error.
        assertTrue(SboxObject("not json").isEmpty())
        assertTrue(SboxArray("{}").isEmpty())
    }

    @Test
    fun editsKeysAndIterates() {
        val o = SboxObject()
        o.put("a", 1)
        o["b"] = "two"
        assertEquals(setOf("a", "b"), o.keys())
        // remove reports whether the key was present.
        assertTrue(o.remove("a"))
        assertFalse(o.remove("a"))
        val seen = mutableListOf<String>()
        o.forEach { k, v -> seen += "$k=${v.asString()}" }
        // forEach and for-in both visit the one remaining entry, b.
        for (entry in o) seen += "${entry.key}:${entry.value.value}"
        assertEquals(listOf("b=two", "b:two"), seen)
    }

    @Test
    fun typedGettersUseDefaultsOrFail() {
        val o = SboxObject(json)
        assertEquals("x", o.getString("s"))
        // The default is returned when the member has the wrong type: n holds a number, not a
        // string.
        assertEquals("dflt", o.getString("n", "dflt"))
        assertTrue(o.getBoolean("b"))
        // getLong on 1.5 gives 1, not 2.
        assertEquals(1L, o.getLong("d"))
        assertEquals(9L, o.getLong("s", 9L))
        assertEquals(0, o.getArray("missing", SboxArray()).size())
        // Without a default, a mismatched member throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { o.getString("n") }
        assertThrows(IllegalArgumentException::class.java) { o.getBoolean("s") }
        assertThrows(IllegalArgumentException::class.java) { o.getLong("b") }
        assertThrows(IllegalArgumentException::class.java) { o.getArray("o") }
    }

    @Test
    fun sortWithKeepsOnlyTheSortedObjects() {
        val a = SboxArray("""[{"v":3},"skip",{"v":1},{"v":2}]""")
        // Sorting also drops items that are not objects: skip is gone, and the three objects come
        // out ordered by v.
        a.sortWith { x, y -> x.getLong("v").compareTo(y.getLong("v")) }
        assertEquals("""[{"v":1},{"v":2},{"v":3}]""", a.toJsonString())
    }

    @Test
    fun sboxValueConvertsWithFallbacksAndErrors() {
        val v = SboxObject(json)
        assertEquals("3", v["n"].asString())
        assertEquals("true", v["b"].asString())
        // asInt on 1.5 gives 1, while asString turns numbers and booleans into their text.
        assertEquals(1, v["d"].asInt())
        assertEquals(7, v["s"].asInt(7))
        assertEquals(3L, v["n"].asLong())
        assertTrue(v["b"].asBoolean())
        // asMap returns an object's members as a map and also accepts a raw HashMap value.
        assertEquals(mapOf("k" to v["o"].getField("k").value), v["o"].asMap<String, Any>())
        assertEquals(mapOf("h" to "1"), SboxValue(hashMapOf("h" to "1")).asMap<String, String>())
        val fallback = SboxObject()
        // A default given for a type mismatch comes back as the same instance.
        assertTrue(v["s"].asObject(fallback) === fallback)
        assertTrue(v["s"].asArray(SboxArray()).isEmpty())
        // Each of these throws IllegalArgumentException when no default is given: a missing key,
        // text read as a number, a number read as a boolean, and field or index access on the
        // wrong container kind.
        listOf<() -> Any>(
            { v["missing"].asString() }, { v["s"].asInt() }, { v["s"].asLong() }, { v["n"].asBoolean() },
            { v["s"].asObject() }, { v["o"].asArray() }, { v["s"].asMap<String, String>() },
            { v["s"].getField("x") }, { v["o"].getItem(0) },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
        // An index past the end gives a value holding null instead of throwing.
        assertEquals(SboxValue(null).value, v["o"].getField("k").getItem(9).value)
    }

    @Test
    fun coerceObjectAndListToJsonArray() {
        val o = SboxObject("""{"a":1}""")
        assertTrue(o.coerceObject() === o)
        // coerceObject returns the receiver when it is already an SboxObject and the fallback for
        // any other value; null with no fallback throws.
        assertTrue("x".coerceObject(o) === o)
        assertThrows(IllegalArgumentException::class.java) { null.coerceObject() }
        // toJsonArray writes a list of objects as a JSON array, with an empty object written as
        // {}.
        assertEquals("""[{"a":1},{}]""", listOf(o, SboxObject()).toJsonArray())
    }
}
