/*
 * A click callback that writes its fixed category into the shared selection state, replacing the
 * previous one.
 */
package com.example.ui.tools

import androidx.compose.runtime.MutableState

class SelectCategoryAction(private val cat: UnitCategory, private val selectedCategory: MutableState<UnitCategory>) : () -> Unit {
    override fun invoke() {
        selectedCategory.value = cat
    }
}
