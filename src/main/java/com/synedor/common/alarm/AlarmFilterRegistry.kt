package com.synedor.common.alarm

public object AlarmFilterRegistry {
    private val filters = mutableListOf<AlarmFilter>()

    public fun register(filter: AlarmFilter) { filters.add(filter) }
    public fun unregister(filter: AlarmFilter) { filters.remove(filter) }

    // The most recently registered filter gets the first chance to handle the value.
    public fun dispatch(value: Any): Boolean {
        for (f in filters.asReversed()) {
            try { if (f.matches(value)) return true } catch (e: Exception) {}
        }
        return false
    }
}
