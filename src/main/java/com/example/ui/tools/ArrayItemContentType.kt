package com.example.ui.tools

/**
 * Maps an index to the content type of items[it]; an index outside the array throws.
 */
private class ArrayItemContentType(private val contentType: (Any?) -> Any?, private val items: Array<Any?>) : (Int) -> Any?
{
    override fun invoke(it: Int): Any? = contentType(items[it])
}
