package com.example.ui.screens

import com.example.manual.EmergencyDispatchContact

/**
 * Key mapper that delegates to the item key lambda.
 */
internal class EmergencyItemKey(
    private val key: (EmergencyDispatchContact) -> Any,
    private val items: List<EmergencyDispatchContact>,
) : (Int) -> Any {
    /**
     * i must be a valid index into items, or the lookup throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
