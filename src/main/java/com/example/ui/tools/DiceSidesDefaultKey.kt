/*
 * Null-returning item key for the dice-sides list, whatever the item.
 */
package com.example.ui.tools

private object DiceSidesDefaultKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
