/*
 * Exposes the shared AlarmService instance through one top-level accessor function.
 */
package com.synedor.common.alarm

public fun getService(): AlarmService = AlarmServiceHolder.getInstance()
