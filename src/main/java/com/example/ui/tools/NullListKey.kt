package com.example.ui.tools

/**
 * Always yields null, whatever item it is given.
 */
private object NullListKey : (Any?) -> kotlin.Nothing? {
    override fun invoke(type: Any?): kotlin.Nothing? = null
}
