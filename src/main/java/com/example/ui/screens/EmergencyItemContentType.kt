package com.example.ui.screens

import com.example.manual.EmergencyDispatchContact

/**
 * Content-type mapper that delegates to the content type lambda.
 */
internal class EmergencyItemContentType(
    private val contentType: (EmergencyDispatchContact) -> Any?,
    private val items: List<EmergencyDispatchContact>,
) : (Int) -> Any? {
    /**
     * i must lie within items' bounds; the mapped content type may be null.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
