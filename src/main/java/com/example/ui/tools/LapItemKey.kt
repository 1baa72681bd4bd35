/*
 * Turns an index-and-lap key function into an index-only lookup over items.
 */
package com.example.ui.tools

class LapItemKey(
    private val key: (Int, LapRecord) -> Any,
    private val items: List<LapRecord>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
