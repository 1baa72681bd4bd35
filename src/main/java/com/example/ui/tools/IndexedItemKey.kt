/*
 * Maps an index to key(index, items[index]); out-of-range indexes throw.
 */
package com.example.ui.tools

private class IndexedItemKey(
    private val key: (Int, CountLogEntry) -> Any?,
    private val items: List<CountLogEntry>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}
