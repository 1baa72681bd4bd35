/*
 * Maps a list index to the content type of the item there.
 */
package com.example.ui.tools

private class DiceSidesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
