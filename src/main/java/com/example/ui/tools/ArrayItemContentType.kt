package com.example.ui.tools

/**
 * Maps an index to the content type of items[index]; an index outside the array throws.
 */
private class ArrayItemContentType(private val contentType: (Any?) -> Any?, private val items: Array<Any?>) : (Int) -> Any?
{
    override fun invoke(index: Int): Any? = contentType(items[index])
}
