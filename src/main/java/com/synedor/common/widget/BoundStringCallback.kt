package com.synedor.common.widget

/**
 * Ignores the string it is invoked with and passes the bound value to the callback instead.
 */
internal class BoundStringCallback(
    private val callback: (String) -> Unit,
    private val value: String
) : (String) -> Unit {

    /**
     * The incoming string is discarded, so the callback always receives the value bound at
     * construction.
     */
    override fun invoke(param: String) = callback(value)
}
