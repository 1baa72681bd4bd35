/*
 * Maps a list index to its preset string's content type.
 */
package com.example.ui.screens

class SoapHandoverItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
