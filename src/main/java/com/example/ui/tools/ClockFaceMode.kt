/*
 * Lists the two ways a clock face can be drawn, digital or analog.
 */
package com.example.ui.tools

enum class ClockFaceMode {
    DIGITAL,
    ANALOG
}
