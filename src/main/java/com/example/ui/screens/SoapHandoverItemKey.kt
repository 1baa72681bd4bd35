/*
 * Maps a list index to its preset string's key.
 */
package com.example.ui.screens

class SoapHandoverItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
