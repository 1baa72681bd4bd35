/*
 * Pairs a prosign's name with its meaning and Morse sequence.
 */
package com.example.morse

data class MorseProsign(
    val name: String,
    val meaning: String,
    val morse: String
)
