package com.example.ui.tools

/**
 * Maps an index to the key of items[index]; an index outside the array throws.
 */
private class ArrayItemKey(private val key: (Any?) -> Any?, private val items: Array<Any?>) : (Int) -> Any?
{
    override fun invoke(index: Int): Any? = key(items[index])
}
