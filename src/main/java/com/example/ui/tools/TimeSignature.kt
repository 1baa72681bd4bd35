/*
 * Pairs a beat count with a display label for a time signature.
 */
package com.example.ui.tools

data class TimeSignature(val beats: Int, val label: String)
