/*
 * Maps a local position through localList, then asks the delegate for that entry's content type.
 */
package com.example.ui.tools

private class UnitConverterToolItemContentType(
    private val delegate: (Int) -> Any?,
    private val localList: List<Int>
) : (Int) -> Any? {
    override fun invoke(localIdx: Int): Any? {
        return delegate(localList[localIdx])
    }
}
