/*
 * Ignores its argument and always returns null, whatever the item is.
 */
package com.example.ui.tools

private object NullListKey : (Any?) -> kotlin.Nothing? {
    override fun invoke(item: Any?): kotlin.Nothing? = null
}
