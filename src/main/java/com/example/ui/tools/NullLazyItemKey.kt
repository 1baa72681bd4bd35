/*
 * A per-item function that returns null for every item it gets.
 */
package com.example.ui.tools

val NullLazyItemKey: (Any) -> Any? = { null }
