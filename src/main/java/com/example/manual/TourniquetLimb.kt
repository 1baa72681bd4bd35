/*
 * Names the four limbs, each with a display label and a two-letter code.
 */
package com.example.manual

enum class TourniquetLimb(
    val label: String,
    val shortCode: String
) {
    RIGHT_ARM("Right Arm", "RA"),
    LEFT_ARM("Left Arm", "LA"),
    RIGHT_LEG("Right Leg", "RL"),
    LEFT_LEG("Left Leg", "LL")
}
