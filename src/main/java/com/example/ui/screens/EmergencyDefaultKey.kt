package com.example.ui.screens

/**
 * Default content type for list items: none.
 */
internal object EmergencyDefaultKey : (Any?) -> Any? {
    /**
     * Returns null for every input, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
