/*
 * Records one logged count with its delta and a text timestamp.
 */
package com.example.ui.tools

data class CountLogEntry(
    val timestamp: String,
    val count: Long,
    val delta: Long
)
