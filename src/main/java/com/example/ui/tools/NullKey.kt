package com.example.ui.tools

/**
 * Always yields null, whatever item it is given.
 */
private object NullKey : (Any?) -> kotlin.Nothing? {
    override fun invoke(it: Any?): kotlin.Nothing? = null
}
