/*
 * Declares one predicate that decides whether a given value matches.
 */
package com.synedor.common.alarm

public interface AlarmFilter {
    public fun matches(value: Any): Boolean
}
