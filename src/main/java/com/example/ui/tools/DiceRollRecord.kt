/*
 * Holds one dice roll's title, individual die values, modifier and total.
 */
package com.example.ui.tools

data class DiceRollRecord(
    val title: String,
    val diceValues: List<Int>,
    val modifier: Int,
    val total: Int
)
