/*
 * A callback that stores its fixed index into fromUnitIndex and overwrites whatever index was
 * there.
 */
package com.example.ui.tools

import androidx.compose.runtime.MutableIntState

private class SetFromUnitAction(private val idx: Int, private val fromUnitIndex: MutableIntState) : () -> Unit {
    override fun invoke() {
        fromUnitIndex.intValue = idx
    }
}
