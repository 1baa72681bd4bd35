package com.example.ui.tools

/**
 * Key function that ignores its argument and always returns null.
 */
private object UnitConverterToolNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
