/*
 * Immutable lap entry: an index plus split and delta times in milliseconds.
 */
package com.example.ui.tools

data class LapRecord(val lapIndex: Int, val splitTimeMs: Long, val lapDeltaMs: Long)
