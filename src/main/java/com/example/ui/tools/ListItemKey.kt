package com.example.ui.tools

/**
 * Maps an index to the key of items[index]; an index outside the list throws.
 */
private class ListItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any?
{
    override fun invoke(index: Int): Any? = key(items[index])
}
