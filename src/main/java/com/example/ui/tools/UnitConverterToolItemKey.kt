package com.example.ui.tools

/**
 * Translates a local position through localList, then returns the delegate's key for that entry.
 */
class UnitConverterToolItemKey(
    private val delegate: (Int) -> Any,
    private val localList: List<Int>
) : (Int) -> Any {
    override fun invoke(localIdx: Int): Any {
        return delegate(localList[localIdx])
    }
}
