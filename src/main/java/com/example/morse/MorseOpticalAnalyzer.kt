/*
 * Decodes Morse code from a flashing light seen by the camera, and also from taps entered by hand.
 * For each frame, analyze samples the centre of the Y plane and reduces it to one brightness
 * level. It compares that level against a threshold that has two levels, which gives on/off
 * states, and it times those states into dots, dashes, letter commits and word spaces. The manual
 * methods edit the same letterBuffer and textBuffer under the same lock on letterBuffer, so taps
 * and camera decoding build one shared text. Every change is published through the state flow, and
 * setTargetWpm sets the timing limits that analyze uses to classify pulses and gaps.
 */
package com.example.morse

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In auto mode, initialThreshold is still the starting point of the weighted average in analyze,
 * so it affects the first frames after startup.
 */
class MorseOpticalAnalyzer(initialThreshold: Int = 110) : ImageAnalysis.Analyzer {

    private val _state = MutableStateFlow(
        MorseReceiverState(
            threshold = initialThreshold,
            isAutoThreshold = true
        )
    )
    val state: StateFlow<MorseReceiverState> = _state.asStateFlow()

    /**
     * Holds the trigger's current side, which decides whether analyze compares the frame level
     * against the upper threshold or the lower one.
     */
    private var isCurrentlyLight = false
    /**
     * Holds the time of the last light/dark flip, so it measures a flash length while light and a
     * gap length while dark.
     */
    private var lastStateChangeTimeMs = System.currentTimeMillis()
    private var lastLetterCommitTimeMs = System.currentTimeMillis()

    // Buffers for parsed sequence
    private val letterBuffer = StringBuilder()
    private val textBuffer = StringBuilder()

    // Rolling history of the last 35 luminance samples
    private val historyBuffer = ArrayDeque<Int>(35)

    // Initial estimation based on 12 WPM
    private var unitDurationMs = 100L 
    /**
     * At 12 WPM the unit is 1200/12 = 100 ms, which gives dot 175 ms, letter gap 250 ms and word
     * gap 850 ms; setTargetWpm recomputes these values in init.
     */
    private var dotThresholdMs = 175L      // 1.75 units
    private var letterGapThresholdMs = 250L // 2.5 units (gap between letters)
    private var wordGapThresholdMs = 850L // 8.5 units (gap between words)

    // Dynamic unit duration estimator
    private var movingUnitSum = 100L
    private var movingUnitCount = 5

    init {
        setTargetWpm(12)
    }

    fun setTargetWpm(wpm: Int) {
        val targetWpm = wpm.coerceIn(5, 30)
        // Calculate unit duration based on standard formula: unit = 1200 / WPM
        unitDurationMs = (1200L / targetWpm).coerceAtLeast(40L)
        
        // Timing boundaries derived from the unit duration
        dotThresholdMs = (unitDurationMs * 1.75).toLong().coerceIn(120L, 260L)
        // The clamps take over at the ends of the range: at 30 WPM the unit is 40 ms, so the dot
        // limit of 70 becomes 120, the letter gap of 100 becomes 180 and the word gap of 340
        // becomes 750.
        letterGapThresholdMs = (unitDurationMs * 2.5).toLong().coerceIn(180L, 400L)
        wordGapThresholdMs = (unitDurationMs * 8.5).toLong().coerceIn(750L, 1400L)
        
        // Only targetWpm reaches the state; the timing limits stay in private fields that analyze
        // reads.
        _state.value = _state.value.copy(targetWpm = targetWpm)
    }

    fun setThreshold(newThreshold: Int) {
        // A threshold set by hand turns auto mode off, because otherwise the next frame would
        // overwrite it.
        _state.value = _state.value.copy(threshold = newThreshold.coerceIn(40, 245), isAutoThreshold = false)
    }

    fun toggleAutoThreshold() {
        val auto = !_state.value.isAutoThreshold
        _state.value = _state.value.copy(isAutoThreshold = auto)
        // Switching auto on seeds the threshold from the last published luminance; switching it
        // off keeps whatever threshold was last computed.
        if (auto) {
            // Re-calibrate dynamically
            calibrateAmbient()
        }
    }

    fun calibrateAmbient(offset: Int = 25) {
        val current = _state.value.currentLuminance
        // With a current luminance of 100 the threshold becomes 125; while auto mode is on,
        // analyze uses this value only as the starting point of its weighted average.
        val newThresh = (current + offset).coerceIn(45, 240)
        _state.value = _state.value.copy(threshold = newThresh)
    }

    fun clearDecodedText() = synchronized(letterBuffer) {
        textBuffer.clear()
        letterBuffer.clear()
        _state.value = _state.value.copy(decodedText = "", currentLetterBuffer = "", lastDecodedChar = null)
    }

    /**
     * Manually append dots/dashes to virtual/frame tap decoder.
     */
    fun addManualSymbol(symbol: Char) = synchronized(letterBuffer) {
        // Any other character is ignored, and a space commits the pending letter.
        when (symbol) {
            '.', '-' -> {
                letterBuffer.append(symbol)
                _state.value = _state.value.copy(currentLetterBuffer = letterBuffer.toString())
            }
            ' ' -> {
                commitCurrentLetter()
            }
        }
    }

    fun backspace() = synchronized(letterBuffer) {
        // Pending symbols are removed before decoded text, so a backspace never touches the text
        // while a letter is still being entered.
        if (letterBuffer.isNotEmpty()) {
            letterBuffer.deleteCharAt(letterBuffer.length - 1)
            _state.value = _state.value.copy(currentLetterBuffer = letterBuffer.toString())
        } else if (textBuffer.isNotEmpty()) {
            textBuffer.deleteCharAt(textBuffer.length - 1)
            _state.value = _state.value.copy(decodedText = textBuffer.toString())
        }
    }

    fun appendSpace() = synchronized(letterBuffer) {
        commitCurrentLetter()
        // Adds no leading space and never two spaces in a row.
        if (textBuffer.isNotEmpty() && !textBuffer.endsWith(" ")) {
            textBuffer.append(" ")
            _state.value = _state.value.copy(decodedText = textBuffer.toString())
        }
    }

    /**
     * The lock on the JVM can be taken again by the same thread, so callers that already hold
     * letterBuffer can call this method. A sequence is tried against the codec first, then the
     * shortcut table, then a greedy split if it has at least four symbols; a shorter sequence that
     * does not decode is dropped.
     */
    private fun commitCurrentLetter() {
        synchronized(letterBuffer) {
            if (letterBuffer.isNotEmpty()) {
                var sequence = letterBuffer.toString().trim()
                var decodedChar = MorseCodec.decodeLetter(sequence)
                var lastLet = _state.value.lastDecodedChar

                if (decodedChar != null) {
                    textBuffer.append(decodedChar)
                    lastLet = decodedChar
                } else {
                    // Shortcuts for SOS fragments and punctuation sequences
                    val sosMatch = when (sequence) {
                        "...---..." -> "SOS"
                        "---..." -> "OS"
                        "...---" -> "SO"
                        "-..-." -> "/"
                        "--..--" -> ","
                        "-.-.--" -> "!"
                        ".-.-.-" -> "."
                        "..--.." -> "?"
                        else -> null
                    }
                    if (sosMatch != null) {
                        textBuffer.append(sosMatch)
                        // For "SOS" the last decoded character is recorded as 'S'.
                        lastLet = sosMatch.lastOrNull()
                    } else if (sequence.length >= 4) {
                        // Fallback: split sequence if too long to match using greedy longest prefix matching
                        var remaining = sequence
                        var matchCharFromSplit = lastLet
                        
                        while (remaining.isNotEmpty()) {
                            var matched = false
                            // For a 6-symbol sequence, prefixes of 5, 4, 3, 2 and 1 symbols are
                            // tried in turn; the first one that decodes is emitted and cut off,
                            // and the loop goes on with the rest.
                            val maxLen = minOf(5, remaining.length) // Prefixes of at most 5 symbols are tried
                            for (len in maxLen downTo 1) {
                                val subSeq = remaining.substring(0, len)
                                val decoded = MorseCodec.decodeLetter(subSeq)
                                if (decoded != null) {
                                    textBuffer.append(decoded)
                                    matchCharFromSplit = decoded
                                    remaining = remaining.substring(len)
                                    matched = true
                                    break
                                }
                            }
                            // Dropping a symbol when nothing matches makes remaining shrink on
                            // every pass, so the loop always ends.
                            if (!matched) {
                                // If no match at all, drop 1 character (assume error) and continue
                                remaining = remaining.substring(1)
                            }
                        }
                        lastLet = matchCharFromSplit
                    }
                }

                // The buffer is cleared even when nothing decoded, so a bad sequence is thrown
                // away and does not carry into the next letter.
                letterBuffer.clear()
                lastLetterCommitTimeMs = System.currentTimeMillis()
                
                _state.update { it.copy(
                    currentLetterBuffer = "",
                    decodedText = textBuffer.toString(),
                    lastDecodedChar = lastLet
                ) }
            }
        }
    }

    override fun analyze(image: ImageProxy) {
        // Extract the Y (luminance) plane
        val yPlane = image.planes[0]
        val buffer: ByteBuffer = yPlane.buffer
        val width = image.width
        val height = image.height
        val rowStride = yPlane.rowStride
        // A pixel's offset is y * rowStride + x * pixelStride, so padded rows and interleaved
        // layouts are indexed correctly.
        val pixelStride = yPlane.pixelStride

        // We sample a smaller spatial window in the middle of the image (25% margins)
        val startX = (width * 0.25f).toInt()
        // For a 640x480 frame this covers x 160..479 and y 120..359; at step 4 that is 80 x 60 =
        // 4800 samples.
        val endX = (width * 0.75f).toInt()
        val startY = (height * 0.25f).toInt()
        val endY = (height * 0.75f).toInt()

        var totalLuminance = 0L
        var count = 0

        // Build a luminance histogram for adaptive threshold calculations
        val histogram = IntArray(256)

        // Sample every 4th pixel for speed
        for (y in startY until endY step 4) {
            val rowOffset = y * rowStride
            for (x in startX until endX step 4) {
                val pixelIndex = rowOffset + x * pixelStride
                // Offsets past the buffer limit are skipped and not counted.
                if (pixelIndex < buffer.limit()) {
                    val luminance = buffer.get(pixelIndex).toInt() and 0xFF
                    totalLuminance += luminance
                    histogram[luminance]++
                    count++
                }
            }
        }
        // CameraX delivers no further frames until the proxy is closed, and the buffer must not be
        // read after this point.
        image.close()

        val rawLuminance = if (count > 0) (totalLuminance / count).toInt() else 0

        // Find the level reached by the brightest 5% of sampled pixels
        val highPercentLimit = (0.05 * count).toInt().coerceAtLeast(1)
        var runningHigh = 0
        var luminanceHigh = 0
        for (gray in 255 downTo 0) {
            runningHigh += histogram[gray]
            if (runningHigh >= highPercentLimit) {
                luminanceHigh = gray
                break
            }
        }
        // Blend the mean luminance with the bright percentile level
        val refinedLuminance = (rawLuminance * 0.25f + luminanceHigh * 0.75f).toInt()

        val nowMs = System.currentTimeMillis()

        // Update smoothing history
        synchronized(historyBuffer) {
            // Keeps a window of the last 35 frame levels, which gives the minimum, maximum and
            // range used below.
            if (historyBuffer.size >= 35) historyBuffer.removeFirst()
            historyBuffer.addLast(refinedLuminance)
        }

        val minHist = synchronized(historyBuffer) { historyBuffer.minOrNull() ?: refinedLuminance }
        val maxHist = synchronized(historyBuffer) { historyBuffer.maxOrNull() ?: refinedLuminance }
        val range = maxHist - minHist

        // Update dynamic adaptive threshold and hysterisis boundaries
        var activeThresh = _state.value.threshold
        if (_state.value.isAutoThreshold) {
            if (range >= 18) {
                val lowerBound = minOf(minHist + 8, 240)
                // With min 50 and max 150 the raw threshold is 50 + 40 = 90; blended with a
                // previous 110 it becomes 77 + 27 = 104, which is kept within [58, 240].
                val newThresh = (minHist + (range * 0.40f)).toInt().coerceIn(lowerBound, 240)
                // Exponentially weighted moving average
                val smoothedThresh = (activeThresh * 0.70f + newThresh * 0.30f).toInt()
                activeThresh = smoothedThresh.coerceIn(lowerBound, 240)
            } else {
                // No clear signal range: derive the threshold from the recent minimum
                activeThresh = (minHist + 22).coerceIn(35, 240)
            }
        }

        // A range of 100 gives an offset of 15 (so 104 falls to 89); a range of 10 gives 1, which
        // is raised to 5; the lower level never drops below min + 3.
        val hysteresisOffset = (range * 0.15f).toInt().coerceIn(5, 20)
        val lowHysteresis = (activeThresh - hysteresisOffset).coerceAtLeast(minHist + 3)

        // Schmitt-Trigger binary thresholding
        val currentLightState = if (isCurrentlyLight) {
            // Once light, the state stays light until the level falls below the lower level, so
            // noise near the threshold does not split one flash into several.
            refinedLuminance >= lowHysteresis
        } else {
            refinedLuminance >= activeThresh
        }

        var latestDurationDelta = _state.value.lastPulseDurationMs

        // Transitions detection (pulse-by-pulse)
        if (currentLightState != isCurrentlyLight) {
            // Transition happened!
            val durationOfPrevState = nowMs - lastStateChangeTimeMs
            
            // The state flips and the timer resets even when the pulse is ignored, so the next gap
            // is measured from the end of the spike.
            if (isCurrentlyLight) {
                // Transition: Light -> Dark (Flash ended)
                // Ignore very short spikes (< 45ms)
                if (durationOfPrevState >= 45) {
                    // Ignore flashes longer than 2500ms
                    if (durationOfPrevState <= 2500) {
                        synchronized(letterBuffer) {
                            // At 12 WPM a 120 ms flash is a dot and a 300 ms flash is a dash.
                            if (durationOfPrevState < dotThresholdMs) {
                                letterBuffer.append('.')
                            } else {
                                letterBuffer.append('-')
                            }
                        }
                        // Update the running unit-duration estimate
                        val estimatedUnit = if (durationOfPrevState < dotThresholdMs) {
                            // A dash length is divided by 4 here, so a 300 ms dash counts as a 75
                            // ms unit.
                            durationOfPrevState
                        } else {
                            (durationOfPrevState / 4.0).toLong()
                        }
                        // Integer weighted average with 1/5 weight: 100 and a new 75 give (400 +
                        // 75) / 5 = 95.
                        movingUnitSum = (movingUnitSum * 4 + estimatedUnit) / 5
                        movingUnitCount++
                        latestDurationDelta = durationOfPrevState
                    }
                }
                isCurrentlyLight = false
                lastStateChangeTimeMs = nowMs
            } else {
                // Transition: Dark -> Light (Gap ended, flash started)
                // Calculate gap duration since previous terminal flash
                val gapSinceLastFlash = nowMs - lastStateChangeTimeMs
                synchronized(letterBuffer) {
                    // The dark gap that just ended is checked before the new flash begins, so its
                    // symbol starts a new letter.
                    if (letterBuffer.isNotEmpty() && gapSinceLastFlash >= letterGapThresholdMs) {
                        commitCurrentLetter()
                    }
                }
                isCurrentlyLight = true
                lastStateChangeTimeMs = nowMs
            }
        } else {
            // No transition. Check gap durations if still in darkness
            if (!isCurrentlyLight) {
                val gapDuration = nowMs - lastStateChangeTimeMs
                synchronized(letterBuffer) {
                    if (letterBuffer.isNotEmpty() && gapDuration >= letterGapThresholdMs) {
                        commitCurrentLetter()
                    }

                    // Word Space boundary detection
                    if (textBuffer.isNotEmpty() && !textBuffer.endsWith(" ") && gapDuration >= wordGapThresholdMs) {
                        textBuffer.append(" ")
                        _state.update { it.copy(decodedText = textBuffer.toString()) }
                    }
                }
            } else {
                // If light is continuously ON for > 3s, cancel pulse cycle and reset boundary
                if (nowMs - lastStateChangeTimeMs > 3000) {
                    isCurrentlyLight = false
                    lastStateChangeTimeMs = nowMs
                }
            }
        }

        synchronized(letterBuffer) {
            // Seven or more pending symbols are committed at once, and such sequences usually
            // reach the greedy split.
            if (letterBuffer.length >= 7) { // Force a commit once the pending sequence gets long
                commitCurrentLetter()
            }
        }

        // Compute smoothed WPM value
        val computedWpm = (1200L / movingUnitSum.coerceAtLeast(30L)).toInt().coerceIn(5, 30)
        
        // Both buffers are copied under one lock, so the pending symbols and the decoded text come
        // from the same moment.
        val (currentLetterCopy, decodedTextCopy) = synchronized(letterBuffer) { letterBuffer.toString() to textBuffer.toString() }

        // update() keeps a threshold set by hand while this frame ran.
        _state.update { it.copy(
            currentLuminance = refinedLuminance,
            threshold = if (it.isAutoThreshold) activeThresh else it.threshold,
            isLightDetected = currentLightState,
            currentLetterBuffer = currentLetterCopy,
            decodedText = decodedTextCopy,
            signalHistory = historyBuffer.toList(),
            wpmEstimate = computedWpm,
            ambientNoiseFloor = minHist,
            peakLightLevel = maxHist,
            lastPulseDurationMs = latestDurationDelta
        ) }
    }
}
