package com.example.ui.tools

/**
 * Every item reports a null content type, so all items share one type.
 */
class LapItemContentType(private val items: List<LapRecord>) : (Int) -> Any? {
    // No content type is set; the item is still looked up.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
