package com.example.ui.tools

/**
 * Maps an index to the content type of items[index]; an index outside the list throws.
 */
private class ListItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any?
{
    override fun invoke(index: Int): Any? = contentType(items[index])
}
