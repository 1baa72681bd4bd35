package com.example.ui.tools

private class IndexedItemContentType(private val items: List<CountLogEntry>) : (Int) -> Any? {
    // The item is read but no content type is assigned.
    override fun invoke(i: Int): Any? {
        // Reading items[i] still throws for an index outside the list.
        items[i]
        return null
    }
}
