/*
 * Turns Android sensor events into StateFlows for a compass, a magnetometer-based metal detector,
 * a barometric altimeter with weather hints, a step count and proximity state. startListening
 * registers this object with the SensorManager, and onSensorChanged then sorts each event by
 * sensor type and rewrites the matching flow. updateGpsAltitude supplies altitude from outside
 * callers, but it only writes it while no hardware pressure reading has arrived. The pressure and
 * GPS paths share the last-altitude and timestamp fields used for vertical speed. The metal
 * detector keeps its baseline and peak in fields that the tare and reset methods overwrite.
 * stopListening unregisters everything.
 */
package com.example.hardware

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * onProximityWave is called from the proximity branch when the sensor goes from near back to far
 * within 100 to 1200 ms; when it is null, waves are still tracked but nothing is called.
 */
class SurvivalSensors(
    private val context: Context,
    private val onProximityWave: (() -> Unit)? = null
) : SensorEventListener {

    /**
     * If the cast yields null, every sensor below is null too, so nothing registers and
     * stopListening does nothing.
     */
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    
    // System Sensors
    private val rotationVectorSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val accelerometerSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magnetometerSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    private val pressureSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PRESSURE)
    private val proximitySensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    private val stepSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)

    // Hardware availability
    val hardwareAvailability = SensorHardwareAvailability(
        hasCompass = rotationVectorSensor != null || (accelerometerSensor != null && magnetometerSensor != null),
        hasBarometer = pressureSensor != null,
        hasProximity = proximitySensor != null,
        hasStepCounter = stepSensor != null
    )

    /**
     * Each private MutableStateFlow is written only inside this class, and callers see it through
     * the read-only view declared beside it.
     */
    private val _compassData = MutableStateFlow(CompassData())
    val compassData: StateFlow<CompassData> = _compassData.asStateFlow()

    private val _metalData = MutableStateFlow(MetalDetectorData())
    val metalData: StateFlow<MetalDetectorData> = _metalData.asStateFlow()

    private val _barometerData = MutableStateFlow(BarometerData())
    val barometerData: StateFlow<BarometerData> = _barometerData.asStateFlow()

    private val _stepCount = MutableStateFlow(0)
    val stepCount: StateFlow<Int> = _stepCount.asStateFlow()

    private val _isProximityNear = MutableStateFlow(false)
    val isProximityNear: StateFlow<Boolean> = _isProximityNear.asStateFlow()

    // Orientation buffers
    private val rotationMatrix = FloatArray(9)
    /**
     * getOrientation fills this with azimuth, pitch and roll in radians.
     */
    private val orientationAngles = FloatArray(3)
    /**
     * The last accelerometer and magnetometer samples are kept so the fallback path can combine
     * them whenever either one arrives, and hasAccel and hasMag stop it from using arrays that are
     * still empty.
     */
    private val lastAccelerometer = FloatArray(3)
    private val lastMagnetometer = FloatArray(3)
    private var hasAccel = false
    private var hasMag = false

    // Metal detector baseline (Earth magnetic field baseline)
    private var baselineUt = 48f
    /**
     * Once a tare sets this, the baseline stops following the field, and nothing here sets it back
     * to false.
     */
    private var userTare = false
    /**
     * Holds the highest magnitude seen since start or since the last reset, and it starts at the
     * same value as the baseline.
     */
    private var peakUt = 48f

    // Initial step count offset
    private var initialStepOffset = -1

    // Calibration flags & metrics
    private var hasReceivedHardwarePressure = false
    /**
     * Decides whether pressure events label their altitude MANUAL_CALIBRATED or
     * HARDWARE_BAROMETER.
     */
    private var isManuallyCalibrated = false
    
    // Vertical Speed calculations
    private var lastAltitudeUpdateTime = 0L
    /**
     * A value of 0 is read as "no previous altitude", so the first reading, and any reading after
     * an altitude of exactly 0 m, keeps the previous vertical speed.
     */
    private var lastRecordedAltitudeM = 0f

    private var isLowPowerMode = false

    /**
     * Runs only when the mode really changes, and it unregisters and registers again so the new
     * sampling period takes effect, which also starts listening if it had not started yet.
     */
    fun setLowPowerMode(enabled: Boolean) {
        if (isLowPowerMode != enabled) {
            isLowPowerMode = enabled
            stopListening()
            startListening()
        }
    }

    /**
     * The current magnitude becomes both baseline and peak, so the update right after reports a
     * delta of 0 and no detection, and the baseline then stays fixed.
     */
    fun tareMetalDetector() {
        baselineUt = _metalData.value.magnitudeUt
        peakUt = _metalData.value.magnitudeUt
        userTare = true
        updateMetalDetection(_metalData.value.magnitudeUt, _metalData.value.xUt, _metalData.value.yUt, _metalData.value.zUt)
    }

    /**
     * The peak restarts from the current magnitude, and later magnetometer events raise it again.
     */
    fun resetMetalPeak() {
        peakUt = _metalData.value.magnitudeUt
        _metalData.value = _metalData.value.copy(peakUt = peakUt)
    }

    /**
     * The value is clamped, so 2 becomes 5 and 150 becomes 100, and the next magnetometer event
     * compares against it.
     */
    fun setMetalSensitivity(thresholdUt: Float) {
        _metalData.value = _metalData.value.copy(sensitivityThresholdUt = thresholdUt.coerceIn(5f, 100f))
    }

    /**
     * The last raw counter value becomes the new zero, and if no step event has arrived yet this
     * is -1, so the next event captures the offset again.
     */
    fun resetStepCount() {
        initialStepOffset = lastStepRaw
        _stepCount.value = 0
    }

    /**
     * Stays -1 until the first step-counter event arrives.
     */
    private var lastStepRaw = -1

    /**
     * The fix flag is always written, but altitude is only taken from GPS while no hardware
     * pressure has arrived, and an altitude of exactly 0.0 is ignored.
     */
    fun updateGpsAltitude(altitudeM: Double, accuracyM: Float, hasFix: Boolean) {
        val hardwareAvailable = hardwareAvailability.hasBarometer && hasReceivedHardwarePressure
        _barometerData.value = _barometerData.value.copy(isGpsFixAvailable = hasFix)
        if (!hardwareAvailable && hasFix && altitudeM != 0.0) {
            val altFloat = altitudeM.toFloat()
            val altitudeFt = altFloat * 3.28084f
            
            val now = System.currentTimeMillis()
            // The first call counts as 1 s, and speed is only recomputed when more than 0.5 s has
            // passed, so 120 m to 130 m over 2 s gives 5 m/s, clamped to ±40.
            val dtSecs = if (lastAltitudeUpdateTime > 0L) (now - lastAltitudeUpdateTime) / 1000f else 1f
            val calculatedVSpeed = if (dtSecs > 0.5f && lastRecordedAltitudeM != 0f) {
                ((altFloat - lastRecordedAltitudeM) / dtSecs).coerceIn(-40f, 40f)
            } else {
                _barometerData.value.verticalSpeedMps
            }
            
            lastAltitudeUpdateTime = now
            lastRecordedAltitudeM = altFloat

            // A minimum of 0 counts as unset, so the first altitude becomes the minimum.
            val newMin = if (_barometerData.value.minAltitudeMeters == 0f) altFloat else minOf(_barometerData.value.minAltitudeMeters, altFloat)
            val newMax = maxOf(_barometerData.value.maxAltitudeMeters, altFloat)

            // Derive synthetic pressure
            val syntheticPressure = (1013.25f * (1f - (altFloat / 44330f)).pow(5.255f)).coerceIn(300f, 1100f)

            // The synthetic pressure above inverts the standard-atmosphere formula, so 0 m gives
            // 1013.25 hPa and 1000 m gives about 898.8 hPa, clamped to 300–1100.
            _barometerData.value = _barometerData.value.copy(
                altitudeMeters = altFloat,
                altitudeFeet = altitudeFt,
                pressureHpa = syntheticPressure,
                source = AltimeterSource.GPS_SATELLITE,
                hasHardwareBarometer = false,
                isGpsFixAvailable = true,
                accuracyMeters = accuracyM,
                verticalSpeedMps = calculatedVSpeed,
                minAltitudeMeters = newMin,
                maxAltitudeMeters = newMax
            )
        }
    }

    /**
     * Works only after hardware pressure has arrived and for a GPS altitude between -500 and 9000
     * m. It solves the formula for the sea-level pressure that makes the current reading equal
     * that altitude, so 900 hPa at 1000 m gives a baseline of about 1014.6, which later pressure
     * events then use.
     */
    fun calibrateBarometerToGps(gpsAltitudeM: Float) {
        if (!(hasReceivedHardwarePressure && gpsAltitudeM > -500f && gpsAltitudeM < 9000f)) return
        val currentPressure = _barometerData.value.pressureHpa
        val baseline = currentPressure / (1f - gpsAltitudeM / 44330f).pow(5.255f)
        isManuallyCalibrated = true
        _barometerData.value = _barometerData.value.copy(
            baselinePressureHpa = baseline,
            altitudeMeters = gpsAltitudeM,
            altitudeFeet = gpsAltitudeM * 3.28084f,
            source = AltimeterSource.MANUAL_CALIBRATED
        )
    }

    /**
     * Goes back to the standard 1013.25 hPa baseline and recomputes altitude from the last
     * pressure, so 898.8 hPa gives about 1000 m again.
     */
    fun resetBarometerBaseline() {
        isManuallyCalibrated = false
        val currentPressure = _barometerData.value.pressureHpa
        val recoveredAltitude = (44330f * (1f - (currentPressure / 1013.25f).pow(1f / 5.255f)))
        _barometerData.value = _barometerData.value.copy(
            baselinePressureHpa = 1013.25f,
            altitudeMeters = recoveredAltitude,
            altitudeFeet = recoveredAltitude * 3.28084f,
            source = if (hasReceivedHardwarePressure) AltimeterSource.HARDWARE_BAROMETER else AltimeterSource.GPS_SATELLITE
        )
    }

    /**
     * Sets both the minimum and the maximum to the current altitude, so tracking restarts from
     * here.
     */
    fun resetAltitudeStats() {
        val currentAlt = _barometerData.value.altitudeMeters
        _barometerData.value = _barometerData.value.copy(
            minAltitudeMeters = currentAlt,
            maxAltitudeMeters = currentAlt
        )
    }

    /**
     * The rotation vector is preferred, and the accelerometer and magnetometer are only registered
     * here when it is missing. Proximity and step rates do not depend on the low-power mode.
     */
    fun startListening() {
        val samplingPeriod = if (isLowPowerMode) SensorManager.SENSOR_DELAY_NORMAL else SensorManager.SENSOR_DELAY_UI

        rotationVectorSensor?.let {
            sensorManager?.registerListener(this, it, samplingPeriod)
        } ?: run {
            accelerometerSensor?.let { sensorManager?.registerListener(this, it, samplingPeriod) }
            magnetometerSensor?.let { sensorManager?.registerListener(this, it, samplingPeriod) }
        }

        // The magnetometer is registered here whether or not the rotation vector exists, because
        // the metal detector needs its raw field values.
        magnetometerSensor?.let { sensorManager?.registerListener(this, it, samplingPeriod) }
        pressureSensor?.let { sensorManager?.registerListener(this, it, samplingPeriod) }
        proximitySensor?.let { sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
        stepSensor?.let { sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }

    /**
     * Removes this listener from all the sensors it was registered for.
     */
    fun stopListening() {
        sensorManager?.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return

        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                computeOrientation()
            }
            Sensor.TYPE_ACCELEROMETER -> {
                System.arraycopy(event.values, 0, lastAccelerometer, 0, 3)
                hasAccel = true
                // Fallback if rotation sensor isn't present
                if (hasMag && rotationVectorSensor == null) {
                    // getRotationMatrix returns false when it cannot build a matrix, for example
                    // in free fall, and the compass then keeps its last value.
                    if (SensorManager.getRotationMatrix(rotationMatrix, null, lastAccelerometer, lastMagnetometer)) {
                        computeOrientation()
                    }
                }
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                // The magnitude of the raw field vector drives the detector, so (30, 40, 0) µT
                // gives 50 µT.
                val x = event.values[0]
                val y = event.values[1]
                val z = event.values[2]
                System.arraycopy(event.values, 0, lastMagnetometer, 0, 3)
                hasMag = true

                // Fallback orientation
                if (hasAccel && rotationVectorSensor == null) {
                    if (SensorManager.getRotationMatrix(rotationMatrix, null, lastAccelerometer, lastMagnetometer)) {
                        computeOrientation()
                    }
                }

                // Detect metal magnitude
                val magnitude = sqrt(x * x + y * y + z * z)
                updateMetalDetection(magnitude, x, y, z)
            }
            Sensor.TYPE_PRESSURE -> {
                hasReceivedHardwarePressure = true
                val pressureHpa = event.values[0]
                val baseline = _barometerData.value.baselinePressureHpa
                // With a baseline of 1013.25, a reading of 898.8 hPa gives about 1000 m, and a
                // manual calibration shifts this through the baseline.
                val altitudeMeters = 44330f * (1f - (pressureHpa / baseline).pow(1f / 5.255f))
                val altitudeFeet = altitudeMeters * 3.28084f

                val now = System.currentTimeMillis()
                val dtSecs = if (lastAltitudeUpdateTime > 0L) (now - lastAltitudeUpdateTime) / 1000f else 1f
                val calculatedVSpeed = if (dtSecs > 0.5f && lastRecordedAltitudeM != 0f) {
                    ((altitudeMeters - lastRecordedAltitudeM) / dtSecs).coerceIn(-40f, 40f)
                } else {
                    _barometerData.value.verticalSpeedMps
                }
                lastAltitudeUpdateTime = now
                lastRecordedAltitudeM = altitudeMeters

                val newMin = if (_barometerData.value.minAltitudeMeters == 0f) altitudeMeters else minOf(_barometerData.value.minAltitudeMeters, altitudeMeters)
                val newMax = maxOf(_barometerData.value.maxAltitudeMeters, altitudeMeters)

                // Simple storm alert logic
                val isStorm = pressureHpa < 995f || (pressureHpa - baseline) < -15f
                // The bands are: above 1022 is high, 1008 to 1022 inclusive is normal, 995 up to
                // 1008 is low, and anything lower is severe. The storm flag is also set 15 hPa
                // below the baseline, so a baseline of 1013.25 and a reading of 998 raise a storm
                // warning under the "Low Pressure" text.
                val desc = when {
                    pressureHpa > 1022f -> "High Pressure: Clear & Dry"
                    pressureHpa in 1008f..1022f -> "Normal Pressure: Fair Weather"
                    pressureHpa >= 995f && pressureHpa < 1008f -> "Low Pressure: Clouds / Rain"
                    else -> "Severe Low: Storm Alert!"
                }

                _barometerData.value = _barometerData.value.copy(
                    pressureHpa = pressureHpa,
                    altitudeMeters = altitudeMeters,
                    altitudeFeet = altitudeFeet,
                    weatherForecast = desc,
                    isStormWarning = isStorm,
                    source = if (isManuallyCalibrated) AltimeterSource.MANUAL_CALIBRATED else AltimeterSource.HARDWARE_BAROMETER,
                    hasHardwareBarometer = true,
                    accuracyMeters = 0.5f,
                    verticalSpeedMps = calculatedVSpeed,
                    minAltitudeMeters = newMin,
                    maxAltitudeMeters = newMax
                )
            }
            Sensor.TYPE_STEP_COUNTER -> {
                // The counter counts steps since boot, so the first event becomes the offset and
                // the count starts at 0; the clamp keeps a raw value below the offset from turning
                // negative.
                val currentSteps = event.values[0].toInt()
                lastStepRaw = currentSteps
                if (initialStepOffset < 0) {
                    initialStepOffset = currentSteps
                }
                _stepCount.value = (currentSteps - initialStepOffset).coerceAtLeast(0)
            }
            Sensor.TYPE_PROXIMITY -> {
                val distanceCm = event.values[0]
                // A reading counts as near only when it is under both the sensor's maximum range
                // and 4 cm, so sensors that report just near or far still fit.
                val near = distanceCm < event.sensor.maximumRange && distanceCm < 4f
                _isProximityNear.value = near
                
                val now = System.currentTimeMillis()
                // A wave is timed from the near edge to the far edge, so covering the sensor for
                // 300 ms calls the callback, while 2 s does not.
                if (near && !wasNear) {
                    wasNear = true
                    lastWaveTime = now
                } else if (!near && wasNear) {
                    wasNear = false
                    val duration = now - lastWaveTime
                    // Define a valid hand wave as a momentary tap occurring between 100ms and 1200ms
                    if (duration in 100..1200) {
                        onProximityWave?.invoke()
                    }
                }
            }
        }
    }

    /**
     * Only the proximity branch uses these two fields, to detect the edges of a wave.
     */
    private var wasNear = false
    private var lastWaveTime = 0L

    private fun computeOrientation() {
        SensorManager.getOrientation(rotationMatrix, orientationAngles)
        
        // Convert rad to degrees
        var azimuth = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
        // getOrientation gives azimuth from -180 to 180, and this wraps it into the range 0 to
        // 360.
        if (azimuth < 0) azimuth += 360f
        
        val pitch = Math.toDegrees(orientationAngles[1].toDouble()).toFloat()
        val roll = Math.toDegrees(orientationAngles[2].toDouble()).toFloat()

        // Compute Cardinal Direction
        val directionIndex = ((azimuth / 22.5f).roundToInt() % 16)
        // Each of the 16 sectors is 22.5° wide and centred on its direction, so 350° becomes
        // 15.56, rounds to 16, wraps to 0 and gives N, and 200° rounds to 9 and gives SSW.
        val cardinal = when (directionIndex) {
            0 -> "N"
            1 -> "NNE"
            2 -> "NE"
            3 -> "ENE"
            4 -> "E"
            5 -> "ESE"
            6 -> "SE"
            7 -> "SSE"
            8 -> "S"
            9 -> "SSW"
            10 -> "SW"
            11 -> "WSW"
            12 -> "W"
            13 -> "WNW"
            14 -> "NW"
            15 -> "NNW"
            else -> "N"
        }

        _compassData.value = CompassData(
            azimuthDegrees = azimuth,
            pitchDegrees = pitch,
            rollDegrees = roll,
            cardinalDirection = cardinal
        )
    }

    /**
     * The axis defaults reuse the last stored components, so the tare can pass only the magnitude.
     * Before a tare, a baseline of 48 and a reading of 58 move the baseline to 48.1. A delta of 30
     * against a threshold of 20 gives a ratio of 1.5 and counts as detected, and the ratio is
     * clamped to 0–2.
     */
    private fun updateMetalDetection(magnitude: Float, x: Float = _metalData.value.xUt, y: Float = _metalData.value.yUt, z: Float = _metalData.value.zUt) {
        if (!userTare) {
            // Auto calibration: until the user tares, the baseline follows the field by 1% a frame
            baselineUt = baselineUt * 0.99f + magnitude * 0.01f
        }

        val difference = kotlin.math.abs(magnitude - baselineUt)
        
        if (magnitude > peakUt) {
            peakUt = magnitude
        }

        val threshold = _metalData.value.sensitivityThresholdUt
        val normalizedBeepRate = (difference / threshold).coerceIn(0f, 2f)
        val isTriggered = difference >= threshold

        _metalData.value = _metalData.value.copy(
            magnitudeUt = magnitude,
            xUt = x,
            yUt = y,
            zUt = z,
            baselineUt = baselineUt,
            deltaUt = difference,
            peakUt = peakUt,
            anomalyRatio = normalizedBeepRate,
            isMetalDetected = isTriggered
        )
    }

    /**
     * Only rotation-vector and magnetometer accuracy is stored, as a SensorManager status value,
     * for the compass to show.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        if (sensor?.type == Sensor.TYPE_ROTATION_VECTOR || sensor?.type == Sensor.TYPE_MAGNETIC_FIELD) {
            // Track compass calibration accuracy
            _compassData.value = _compassData.value.copy(accuracy = accuracy)
        }
    }
}
