/*
 * Defines the contract for scheduling, cancelling and querying SboxObject alarms, plus registering
 * a callback that receives alarm objects.
 */
package com.synedor.common.alarm

import com.synedor.common.cache.SboxObject

public interface AlarmService {
    public fun setCallback(callback: (SboxObject) -> Unit)
    public fun isSupported(): Boolean
    public fun schedule(alarm: SboxObject): Boolean
    public fun cancel(alarm: SboxObject): Boolean
    public fun isScheduled(alarm: SboxObject): Boolean
}
