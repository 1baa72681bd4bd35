/*
 * Names the four sensor sub-tools as a closed set of choices.
 */
package com.example.ui.screens

enum class SensorSubTool { COMPASS, METAL_DETECTOR, ALTIMETER_BAROMETER, BIOMETRIC_EXERTION }
