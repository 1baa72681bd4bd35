package com.example.ui.tools

/**
 * Maps an index to the content type of items[it]; an index outside the list throws.
 */
private class ListItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any?
{
    override fun invoke(it: Int): Any? = contentType(items[it])
}
