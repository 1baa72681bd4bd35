/*
 * Names the two faces a coin toss can land on.
 */
package com.example.ui.tools

enum class CoinSide {
    HEADS,
    TAILS
}
