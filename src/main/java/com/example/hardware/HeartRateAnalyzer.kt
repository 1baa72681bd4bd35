/*
 * Estimates heart rate from camera frames of a fingertip held over the lens, or produces a
 * synthetic pulse in simulation mode, and publishes every result through one read-only StateFlow.
 * Each camera frame goes through analyze, which averages brightness over the centre of the image,
 * decides whether a finger is present, tracks a baseline and a smoothed pulse signal, finds peaks,
 * and turns the gaps between beats into BPM, HRV and an exertion zone. startScan clears all
 * history and then starts a once-per-second timer that writes scan progress into the same state.
 * setSimulationMode starts a loop that rewrites the state about thirty times a second, and while
 * it is on, analyze drops incoming frames. reset cancels both coroutines and clears all signal
 * history, so any new scan begins from an empty buffer.
 */
package com.example.hardware

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class HeartRateAnalyzer : ImageAnalysis.Analyzer {
    private val _state = MutableStateFlow(HeartRateState())
    val state: StateFlow<HeartRateState> = _state.asStateFlow()

    /**
     * The SupervisorJob keeps a failure in one launched coroutine from cancelling the timer, the
     * simulation loop or the pulse-flag resets that share this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // Algorithmic signal cache
    private val rawHistory = ArrayDeque<Pair<Long, Float>>(100)
    /**
     * Holds the baseline-removed signal that peak detection reads. analyze caps it at 90 entries;
     * the 100 is only the initial capacity.
     */
    private val smoothedHistory = ArrayDeque<Pair<Long, Float>>(100)
    /**
     * analyze keeps at most 10 intervals here, and accepts only values from 280 to 1600 ms.
     */
    private val recentIbis = ArrayDeque<Long>(12) // recent inter-beat intervals in milliseconds
    /**
     * Grows by one entry on every processed frame once at least three intervals are known, not
     * once per beat. Only reset empties it. It feeds the published minimum, maximum and average.
     */
    private val allBpmSamples = mutableListOf<Int>()

    /**
     * Starts at zero, so the first peak after a reset produces a huge interval. That interval
     * fails the range check, and the peak only sets this timestamp.
     */
    private var lastPeakTimestamp = 0L
    /**
     * A value of zero means no scan is running; the timer loop skips its update in that case.
     */
    private var scanStartTimestamp = 0L
    private var simulationJob: Job? = null
    private var timerJob: Job? = null
    /**
     * A value of zero marks the baseline as unset, so the next finger frame seeds it directly with
     * that frame's brightness.
     */
    private var dcBaseline = 0f
    private var smoothedAc = 0f
    private var consecutiveNonFingerFrames = 0

    /**
     * Restores HeartRateState defaults, which also switches simulation mode off in the published
     * state.
     */
    fun reset() {
        simulationJob?.cancel()
        simulationJob = null
        timerJob?.cancel()
        timerJob = null
        rawHistory.clear()
        smoothedHistory.clear()
        recentIbis.clear()
        allBpmSamples.clear()
        dcBaseline = 0f
        smoothedAc = 0f
        lastPeakTimestamp = 0L
        consecutiveNonFingerFrames = 0
        scanStartTimestamp = 0L
        _state.value = HeartRateState()
    }

    /**
     * Calls reset first, so the timestamp and timer set here never see history left from an
     * earlier scan.
     */
    fun startScan() {
        reset()
        scanStartTimestamp = System.currentTimeMillis()
        _state.value = HeartRateState(zone = ExertionZone.CALIBRATING, isFingerDetected = false)
        timerJob = scope.launch {
            while (isActive) {
                delay(1000)
                if (scanStartTimestamp > 0) {
                    // Elapsed time is counted in whole seconds. At 6 s, progress is 6/15 = 0.4.
                    // The scan counts as complete only from 15 s on, and only if a BPM has been
                    // published.
                    val elapsed = ((System.currentTimeMillis() - scanStartTimestamp) / 1000).toInt()
                    val progress = (elapsed / 15f).coerceIn(0f, 1f)
                    // update() keeps a BPM or finger state that a frame writes meanwhile.
                    _state.update { it.copy(
                        scanProgress = progress,
                        isScanComplete = elapsed >= 15 && it.bpm > 0,
                        scanElapsedSeconds = elapsed
                    ) }
                }
            }
        }
    }

    fun stopScan() {
        reset()
    }

    fun toggleSimulationMode(targetBpm: Int = 74) {
        val isSimulating = !_state.value.isSimulationMode
        setSimulationMode(isSimulating, targetBpm)
    }

    /**
     * The running loop is cancelled first, so at most one simulation coroutine writes to the state
     * at a time.
     */
    fun setSimulationMode(enabled: Boolean, targetBpm: Int = 74) {
        simulationJob?.cancel()
        if (!enabled) {
            simulationJob = null
            // Turning simulation off changes only the flag. The BPM, zone and waveform keep the
            // simulated values until a frame or reset replaces them.
            _state.value = _state.value.copy(isSimulationMode = false)
            return
        }

        _state.value = _state.value.copy(
            zone = ExertionZone.LIGHT,
            isFingerDetected = true,
            isSimulationMode = true
        )
        simulationJob = scope.launch {
            // Beat period in milliseconds. For example, 74 bpm gives 60000 / 74 ≈ 810 ms.
            val intervalMs = (60000.0 / targetBpm).toLong()
            // The window is filled with 60 zeros up front, so each published rawSignal has exactly
            // 60 points.
            val scanPoints = ArrayDeque<Float>(60)
            for (i in 0 until 60) {
                scanPoints.add(0f)
            }

            val startTime = System.currentTimeMillis()
            var simulationPulses = 0
            var lastHeartbeatTime = startTime

            while (isActive) {
                val currentTime = System.currentTimeMillis()
                // The phase comes from the wall clock modulo the period, not from startTime, so
                // the waveform stays aligned to absolute time.
                val timeInCycle = currentTime % intervalMs
                
                val t = timeInCycle.toDouble() / intervalMs.toDouble()
                // The shape is two Gaussian bumps, at 18% and 38% of the cycle, plus a falling
                // linear tilt, all scaled by 1.2. At t = 0.18 it gives (0.85 + 0.0125 − 0.123) ×
                // 1.2 ≈ 0.89.
                val val1 = Math.exp(-Math.pow(t - 0.18, 2.0) / 0.007) * 0.85
                val val2 = Math.exp(-Math.pow(t - 0.38, 2.0) / 0.012) * 0.35
                val undulation = ((val1 + val2 + (1.0 - t) * -0.15) * 1.2).toFloat()
                
                val clamped = undulation.coerceIn(-1f, 1f)
                scanPoints.removeFirst()
                scanPoints.addLast(clamped)

                // The 80 ms delay pauses the whole loop while the pulse flag is shown.
                // lastHeartbeatTime is then set to the time measured before that delay.
                if (currentTime - lastHeartbeatTime >= intervalMs) {
                    simulationPulses++
                    _state.value = _state.value.copy(isPulseDetected = true)
                    delay(80)
                    _state.value = _state.value.copy(isPulseDetected = false)
                    lastHeartbeatTime = currentTime
                }

                // A slow sine moves the reading by up to ±3 bpm, with a period of about 25 s.
                // toInt truncates toward zero, so the drift stays within −3..3.
                val drift = (Math.sin(currentTime.toDouble() / 4000.0) * 3.0).toInt()
                val calculatedBpm = (targetBpm + drift).coerceIn(40, 200)
                val currentZone = when {
                    calculatedBpm < 70 -> ExertionZone.RESTING
                    calculatedBpm < 100 -> ExertionZone.LIGHT
                    calculatedBpm < 135 -> ExertionZone.AEROBIC
                    calculatedBpm < 165 -> ExertionZone.HEAVY
                    else -> ExertionZone.MAXIMUM
                }

                _state.value = _state.value.copy(
                    bpm = calculatedBpm,
                    averageBpm = targetBpm,
                    minBpm = targetBpm - 4,
                    maxBpm = targetBpm + 5,
                    hrvMs = (48 + Math.sin(currentTime.toDouble() / 3000.0) * 8).roundToInt(),
                    signalQuality = 94,
                    zone = currentZone,
                    isFingerDetected = true,
                    pulseCount = simulationPulses,
                    rawSignal = scanPoints.toList()
                )

                // About 30 updates a second. The time spent in the loop body makes the real rate
                // slightly lower.
                delay(33) // 30 fps simulated framerate
            }
        }
    }

    override fun analyze(image: ImageProxy) {
        // Frames must still be closed here, or the camera stops delivering new ones.
        if (_state.value.isSimulationMode) {
            image.close()
            return
        }

        try {
            // Plane 0 is the luminance plane of a YUV_420_888 frame. Indexing uses the plane's row
            // and pixel strides, because rows can be padded.
            val planeY = image.planes[0]
            val buffer = planeY.buffer
            val width = image.width
            val height = image.height
            val rowStride = planeY.rowStride
            val pixelStride = planeY.pixelStride

            // Keeps the central 40% of each axis. For a 640×480 frame that is x 192..447 and y
            // 144..335.
            val cropX = (width * 0.3f).toInt()
            val cropY = (height * 0.3f).toInt()
            val cropEndX = (width * 0.7f).toInt()
            val cropEndY = (height * 0.7f).toInt()

            var totalSum = 0L
            var count = 0

            var q0Sum = 0L
            var q0Count = 0
            var q1Sum = 0L
            var q1Count = 0
            var q2Sum = 0L
            var q2Count = 0
            var q3Sum = 0L
            var q3Count = 0

            // The midpoints split the crop into quadrants: q0 top-left, q1 top-right, q2
            // bottom-left, q3 bottom-right.
            val midX = (cropX + cropEndX) / 2
            val midY = (cropY + cropEndY) / 2

            // Reading every fourth pixel on both axes samples one pixel in sixteen. For 640×480
            // that is 64 × 48 = 3072 samples.
            val subSampleStride = 4

            for (y in cropY until cropEndY step subSampleStride) {
                for (x in cropX until cropEndX step subSampleStride) {
                    val idx = y * rowStride + x * pixelStride
                    if (idx < buffer.limit()) {
                        // Masking with 0xFF turns the signed byte into a brightness from 0 to 255.
                        val luma = buffer[idx].toInt() and 0xFF
                        totalSum += luma
                        count++

                        if (y < midY) {
                            if (x < midX) { q0Sum += luma; q0Count++ }
                            else { q1Sum += luma; q1Count++ }
                        } else {
                            if (x < midX) { q2Sum += luma; q2Count++ }
                            else { q3Sum += luma; q3Count++ }
                        }
                    }
                }
            }

            val averageLuma = if (count > 0) totalSum.toFloat() / count else 0f

            // 128 is kept whenever there is no third plane, it cannot be read, or no sample lands
            // in bounds. Because 128 exceeds 124, those frames pass the chroma test.
            var averageCr = 128f
            if (image.planes.size >= 3) {
                try {
                    // Plane 2 is the V (Cr) plane. It has half the resolution of luminance on each
                    // axis, so the crop coordinates are halved.
                    val vPlane = image.planes[2]
                    val vBuffer = vPlane.buffer
                    val vRowStride = vPlane.rowStride
                    val vPixelStride = vPlane.pixelStride

                    val chromaStartX = (cropX / 2).coerceAtLeast(0)
                    val chromaEndX = (cropEndX / 2).coerceAtMost(vBuffer.limit())
                    val chromaStartY = (cropY / 2).coerceAtLeast(0)
                    val chromaEndY = (cropEndY / 2).coerceAtMost(image.height / 2)

                    var crSum = 0L
                    var crCount = 0

                    for (cy in chromaStartY until chromaEndY step subSampleStride) {
                        val cyRow = cy * vRowStride
                        for (cx in chromaStartX until chromaEndX step subSampleStride) {
                            val cIdx = cyRow + cx * vPixelStride
                            if (cIdx < vBuffer.limit()) {
                                val chromaVal = vBuffer[cIdx].toInt() and 0xFF
                                crSum += chromaVal
                                crCount++
                            }
                        }
                    }
                    if (crCount > 0) averageCr = crSum.toFloat() / crCount.toFloat()
                } catch (e: Exception) {
                    // keep the neutral chroma value
                }
            }

            // An empty quadrant falls back to the overall average, so it adds no difference of its
            // own.
            val m0 = if (q0Count > 0) q0Sum.toFloat() / q0Count else averageLuma
            val m1 = if (q1Count > 0) q1Sum.toFloat() / q1Count else averageLuma
            val m2 = if (q2Count > 0) q2Sum.toFloat() / q2Count else averageLuma
            val m3 = if (q3Count > 0) q3Sum.toFloat() / q3Count else averageLuma

            // Compares q0 with each other quadrant, plus q1 with q3. The q1–q2 and q2–q3 pairs are
            // not compared.
            val diff01 = abs(m0 - m1)
            val diff02 = abs(m0 - m2)
            val diff03 = abs(m0 - m3)
            val diff13 = abs(m1 - m3)

            val maxQuadVariance = max(max(diff01, diff02), max(diff03, diff13))

            // Finger detection: luminance in range plus either a red chroma tint
            // or evenly lit quadrants.
            val isLuminanceBright = averageLuma in 28f..252f
            val isChromaticRed = averageCr > 124f
            
            // Evenly lit quadrants with enough brightness
            val isEvenlyLit = maxQuadVariance < 35f && averageLuma > 38f

            // Examples: luma 120 with Cr 140 passes on colour. Luma 120 with Cr 110 and a largest
            // quadrant difference of 20 passes on even lighting. Luma 30 passes only on colour,
            // because even lighting needs more than 38.
            val isFingerTouching = isLuminanceBright && (isChromaticRed || isEvenlyLit)

            if (!isFingerTouching) {
                // Up to five missed frames change nothing. From the sixth on, every missed frame
                // clears the signal and baseline. Beat intervals, lastPeakTimestamp, BPM history
                // and the published BPM survive this.
                consecutiveNonFingerFrames++
                // Allow 5 frames of grace period
                if (consecutiveNonFingerFrames > 5) {
                    rawHistory.clear()
                    smoothedHistory.clear()
                    dcBaseline = 0f
                    smoothedAc = 0f
                    _state.value = _state.value.copy(
                        signalQuality = 0,
                        zone = ExertionZone.CALIBRATING,
                        isFingerDetected = false,
                        rawSignal = emptyList()
                    )
                }
                return
            }

            consecutiveNonFingerFrames = 0
            val now = System.currentTimeMillis()

            // 1. Dynamic Baseline Tracking (Exponential Moving Average to remove DC bias)
            dcBaseline = if (dcBaseline == 0f) averageLuma else (dcBaseline * 0.93f + averageLuma * 0.07f)

            // 2. Smoothed AC component around the baseline
            val centeredValue = averageLuma - dcBaseline
            // Exponential smoothing with weight 0.45 on the new value. Example: baseline 100 and
            // luma 102 move the baseline to 100.14; the centred value 1.86 takes smoothedAc from 0
            // to about 0.84.
            smoothedAc = smoothedAc * 0.55f + centeredValue * 0.45f

            rawHistory.addLast(Pair(now, averageLuma))
            smoothedHistory.addLast(Pair(now, smoothedAc))

            // At 30 frames a second, 90 samples cover about three seconds. The adaptive threshold
            // below is taken over this window.
            while (rawHistory.size > 90) {
                rawHistory.removeFirst()
            }
            while (smoothedHistory.size > 90) {
                smoothedHistory.removeFirst()
            }

            // Until 25 samples exist, frames only fill the histories and the published state does
            // not change.
            if (smoothedHistory.size < 25) {
                return
            }

            // 3. Peak detection on the three most recent samples
            val smoothedValues = smoothedHistory.map { it.second }
            val minV = smoothedValues.minOrNull() ?: 0f
            val maxV = smoothedValues.maxOrNull() ?: 0f
            val range = maxV - minV

            // Peak threshold adapts to the signal range
            val activeThreshold = max(range * 0.32f, 0.15f)

            val n = smoothedHistory.size
            // The peak is tested at the second-newest sample, so a beat is recognised one frame
            // late and carries that sample's timestamp.
            val previous = smoothedHistory[n - 3].second
            val current = smoothedHistory[n - 2].second
            val next = smoothedHistory[n - 1].second
            val currentTimestamp = smoothedHistory[n - 2].first

            val isLocalPeak = (current > previous) && (current > next) && (current > activeThreshold)

            var hasJustBeat = false
            // Refractory gate: peaks closer than 280 ms to the last one are ignored
            if (isLocalPeak && (currentTimestamp - lastPeakTimestamp >= 280L)) {
                // The interval is measured before the timestamp moves. A peak whose interval falls
                // outside 280–1600 ms still counts as a beat and restarts the interval.
                val currentIbi = currentTimestamp - lastPeakTimestamp
                lastPeakTimestamp = currentTimestamp

                // Keep only intervals between 280 and 1600 ms
                if (currentIbi in 280L..1600L) {
                    recentIbis.addLast(currentIbi)
                    if (recentIbis.size > 10) {
                        recentIbis.removeFirst()
                    }
                }
                hasJustBeat = true
            }

            // 4. BPM and HRV from the recent intervals
            var extractedBpm = _state.value.bpm
            var extractedHrv = _state.value.hrvMs

            if (recentIbis.size >= 3) {
                // Median inter-beat interval
                val sortedIbis = recentIbis.sorted()
                // For an even count this takes the upper middle value; with four intervals it
                // takes index 2.
                val medianIbi = sortedIbis[sortedIbis.size / 2]
                
                if (medianIbi > 0) {
                    // Example: 800 ms gives 75 bpm. 1600 ms gives 37.5, which rounds to 38 and is
                    // clamped up to 40.
                    val instantBpm = (60000.0 / medianIbi).roundToInt().coerceIn(40, 205)
                    allBpmSamples.add(instantBpm)
                    
                    // Smooth changes (65% existing, 35% current)
                    extractedBpm = if (extractedBpm == 0) instantBpm else (extractedBpm * 0.65f + instantBpm * 0.35f).roundToInt()
                }

                // RMSSD Calculation (Root Mean Square of Successive Differences)
                var sumSqDiffs = 0.0
                // Differences follow arrival order. With three or more intervals there are at
                // least two differences, so the divisor is never zero. Example: 800, 820, 790
                // gives √((400 + 900) / 2) ≈ 25 ms.
                val listIbis = recentIbis.toList()
                for (i in 0 until listIbis.size - 1) {
                    val diff = listIbis[i + 1] - listIbis[i]
                    sumSqDiffs += diff.toDouble() * diff.toDouble()
                }
                val diffCount = listIbis.size - 1
                extractedHrv = sqrt(sumSqDiffs / diffCount).roundToInt().coerceIn(12, 140)
            }

            // Same thresholds as the simulation, plus CALIBRATING while no BPM has been computed.
            val zone = when {
                extractedBpm == 0 -> ExertionZone.CALIBRATING
                extractedBpm < 70 -> ExertionZone.RESTING
                extractedBpm < 100 -> ExertionZone.LIGHT
                extractedBpm < 135 -> ExertionZone.AEROBIC
                extractedBpm < 165 -> ExertionZone.HEAVY
                else -> ExertionZone.MAXIMUM
            }

            // Signal quality from amplitude relative to the baseline
            val calculatedQuality = if (dcBaseline > 0f) {
                (range / dcBaseline * 1500f).roundToInt().coerceIn(20, 99)
            } else 0

            // The last 60 samples are scaled by half the window's range and clamped to ±1. A range
            // of 0.01 or less uses a divisor of 1.
            val pointsList = smoothedHistory.takeLast(60).map { 
                (it.second / (if (range > 0.01f) range / 2f else 1f)).coerceIn(-1f, 1f)
            }

            // Updating consolidated HR statuses
            val incrementedPulseCounts = if (hasJustBeat) _state.value.pulseCount + 1 else _state.value.pulseCount
            // These are the minimum and maximum over every BPM sample since reset, or the current
            // BPM if there are none yet.
            val minHistorical = if (allBpmSamples.isNotEmpty()) allBpmSamples.minOrNull() ?: extractedBpm else extractedBpm
            val maxHistorical = if (allBpmSamples.isNotEmpty()) allBpmSamples.maxOrNull() ?: extractedBpm else extractedBpm
            val averageHistorical = if (allBpmSamples.isNotEmpty()) allBpmSamples.average().roundToInt() else extractedBpm

            // Quality is the pulse range relative to the baseline: a range of 1 on a baseline of
            // 100 gives 15, which is raised to the floor of 20.
            _state.value = _state.value.copy(
                bpm = extractedBpm,
                averageBpm = averageHistorical,
                minBpm = minHistorical,
                maxBpm = maxHistorical,
                hrvMs = extractedHrv,
                signalQuality = calculatedQuality,
                zone = zone,
                isFingerDetected = true,
                isPulseDetected = hasJustBeat,
                pulseCount = incrementedPulseCounts,
                rawSignal = pointsList
            )

            // The pulse flag is cleared by a separate coroutine, so the frame is not blocked for
            // 80 ms. update only touches the flag and leaves anything written meanwhile in place.
            if (hasJustBeat) {
                // Clear the pulse flag after 80 ms
                scope.launch {
                    delay(80)
                    _state.update { it.copy(isPulseDetected = false) }
                }
            }

        } finally {
            // Always release the frame
            image.close()
        }
    }
}
