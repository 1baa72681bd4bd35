/*
 * Null-returning item key for the record list, whatever the item.
 */
package com.example.ui.tools

private object RecordDefaultKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
