/*
 * A callback that stores its fixed index into toUnitIndex, so repeated calls leave the same value.
 */
package com.example.ui.tools

import androidx.compose.runtime.MutableIntState

private class SetToUnitAction(private val idx: Int, private val toUnitIndex: MutableIntState) : () -> Unit {
    override fun invoke() {
        toUnitIndex.intValue = idx
    }
}
