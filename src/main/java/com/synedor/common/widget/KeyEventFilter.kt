package com.synedor.common.widget

import androidx.compose.ui.input.key.KeyEvent
import com.synedor.common.alarm.AlarmFilter
import kotlin.jvm.internal.FunctionAdapter

internal class KeyEventFilter(
    private val callback: (KeyEvent) -> Boolean,
) : AlarmFilter, FunctionAdapter {

    override fun matches(event: Any): Boolean {
        return callback(KeyEvent(event))
    }

    override fun getFunctionDelegate(): Function<*> = callback

    // Equality follows the wrapped callback so an equivalent filter can be unregistered.
    override fun equals(other: Any?): Boolean {
        return other is AlarmFilter && other is FunctionAdapter &&
            getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
