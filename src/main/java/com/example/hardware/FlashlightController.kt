package com.example.hardware

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.util.Log
import com.example.morse.MorseCodec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Controlador de la linterna del dispositivo.
 * Soporta 4 modos complejos: Constante, Estroboscópico, SOS y Morse Transmisor Automático.
 */
class FlashlightController(private val context: Context) {

    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
    private var rearCameraId: String? = null

    private val _torchMode = MutableStateFlow(TorchMode.OFF)
    val torchMode = _torchMode.asStateFlow()

    private val _isTorchOn = MutableStateFlow(false) // Estado físico actual de luz encendida/apagada
    val isTorchOn = _isTorchOn.asStateFlow()

    private val _strobeFrequencyHz = MutableStateFlow(10f) // 1Hz a 25Hz
    val strobeFrequencyHz = _strobeFrequencyHz.asStateFlow()

    private val _torchBrightnessLevel = MutableStateFlow(1.0f) // Intensidad linterna de 0.1 a 1.0
    val torchBrightnessLevel = _torchBrightnessLevel.asStateFlow()

    private val _morseStatus = MutableStateFlow(MorseTransmissionStatus())
    val morseStatus = _morseStatus.asStateFlow()

    private var activeJob: Job? = null
    /**
     * With SupervisorJob, a failing routine does not cancel the scope, so later routines can still
     * be launched.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // --- SOPORTE DE INTENSIDAD GRADUAL (TORCH STRENGTH LEVELS) ---
    private var maxTorchStrength: Int = 1
    private var supportsTorchStrength: Boolean = false

    init {
        if (cameraManager != null) {
            try {
                // Busca la cámara posterior con linterna física
                var foundId: String? = null
                // The first rear camera that reports a flash is used. Other candidates are
                // ignored.
                for (id in cameraManager.cameraIdList) {
                    val characteristics = cameraManager.getCameraCharacteristics(id)
                    val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
                    val flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
                    if (lensFacing == CameraCharacteristics.LENS_FACING_BACK && flashAvailable) {
                        foundId = id
                        break
                    }
                }
                if (foundId != null) {
                    rearCameraId = foundId
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        val characteristics = cameraManager.getCameraCharacteristics(rearCameraId!!)
                        val maxLevel = characteristics.get(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL) ?: 1
                        // A maximum of 1 means there is no gradual control, so plain on/off via
                        // setTorchMode is used instead.
                        if (maxLevel > 1) {
                            maxTorchStrength = maxLevel
                            supportsTorchStrength = true
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("FlashlightController", "Camera initialization error", e)
            }
        }
    }

    /**
     * Enciende o apaga la linterna física de manera segura.
     */
    private fun setPhysicalTorch(enabled: Boolean) {
        // With no suitable camera, every torch change is a no-op and isTorchOn stays false.
        if (rearCameraId == null) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && supportsTorchStrength && enabled) {
                // Seleccionar intensidad idónea en base al slider de usuario (_torchBrightnessLevel)
                val targetLevel = (1 + (_torchBrightnessLevel.value * (maxTorchStrength - 1))).toInt()
                    .coerceIn(1, maxTorchStrength)
                cameraManager?.turnOnTorchWithStrengthLevel(rearCameraId!!, targetLevel)
            } else {
                cameraManager?.setTorchMode(rearCameraId!!, enabled)
            }
            // Updated only after the camera call returns without throwing. If the call fails, the
            // flag keeps its previous value.
            _isTorchOn.value = enabled
        } catch (e: Exception) {
            Log.e("FlashlightController", "Torch switch error", e)
        }
    }

    fun setTorchBrightness(fraction: Float) {
        _torchBrightnessLevel.value = fraction.coerceIn(0.1f, 1.0f)
        // Only constant mode reapplies the brightness right away. Strobe, SOS and Morse pick up
        // the new level the next time they switch the light on.
        if (_isTorchOn.value && _torchMode.value == TorchMode.CONSTANT) {
            setPhysicalTorch(true) // Actualiza el brillo de inmediato
        }
    }

    fun toggleConstantTorch() {
        // Any mode other than constant, such as strobe, SOS or Morse, switches to constant light
        // rather than turning off.
        if (_torchMode.value == TorchMode.CONSTANT) {
            turnOff()
        } else {
            turnOnConstant()
        }
    }

    fun turnOnConstant() {
        stopCurrentRoutine()
        _torchMode.value = TorchMode.CONSTANT
        setPhysicalTorch(true)
    }

    fun setStrobeFrequency(freq: Float) {
        _strobeFrequencyHz.value = freq.coerceIn(1f, 25f)
        if (_torchMode.value == TorchMode.STROBE) {
            // Restarting the routine is what applies the new period. A running loop never rereads
            // the frequency.
            startStrobe(_strobeFrequencyHz.value)
        }
    }

    fun startStrobe(freqHz: Float = _strobeFrequencyHz.value) {
        stopCurrentRoutine()
        _torchMode.value = TorchMode.STROBE
        _strobeFrequencyHz.value = freqHz
        activeJob = scope.launch {
            // Half of one on/off period: 10 Hz gives 50 ms on and 50 ms off, and 25 Hz gives 20
            // ms. Values passed straight to startStrobe are not clamped, so the 18 ms floor caps
            // the rate near 27.7 Hz.
            val durationMs = (500f / freqHz).toLong().coerceAtLeast(18L) // Duración semiperiodo ON / OFF
            while (isActive) {
                setPhysicalTorch(true)
                delay(durationMs)
                setPhysicalTorch(false)
                delay(durationMs)
            }
        }
    }

    fun startSosDistress() {
        stopCurrentRoutine()
        _torchMode.value = TorchMode.SOS
        activeJob = scope.launch {
            while (isActive) {
                // Patrón SOS: 3 cortos (".")
                repeat(3) {
                    setPhysicalTorch(true)
                    delay(180)
                    setPhysicalTorch(false)
                    delay(180)
                }
                // The 180 ms gap after the last dot plus these 540 ms make 720 ms between letters.
                // Each dash lasts three dots.
                delay(540)

                // Patrón SOS: 3 largos ("-")
                repeat(3) {
                    setPhysicalTorch(true)
                    delay(540)
                    setPhysicalTorch(false)
                    delay(180)
                }
                delay(540)

                // Vuelve a 3 cortos (".")
                repeat(3) {
                    setPhysicalTorch(true)
                    delay(180)
                    setPhysicalTorch(false)
                    delay(180)
                }
                // Together with the trailing 180 ms gap, this gives 2680 ms of darkness before the
                // pattern repeats.
                delay(2500) // Pausa silenciosa entre palabras SOS
            }
        }
    }

    /**
     * Controla el pulso manual en modo Constante.
     */
    fun setManualTorchPulse(enabled: Boolean) {
        if (enabled) {
            stopCurrentRoutine()
            _torchMode.value = TorchMode.CONSTANT
            setPhysicalTorch(true)
        } else {
            // Releasing the pulse turns the torch fully off and does not restore the previous
            // mode.
            turnOff()
        }
    }

    /**
     * Inicia la compilación Morse del texto dado con soporte de REPETICIÓN (loop).
     *
     * @param text Texto a transmitir (se compila a Morse).
     * @param wpm Velocidad (palabras por minuto) — controla la unidad base (ancho/tiempos del patrón).
     * @param repeatCount Número de veces que se repite la transmisión.
     *   - Valor positivo N: transmite N veces por completo.
     *   - 0 o negativo: transmite a perpetuidad (loop infinito) hasta que se llame [turnOff]/[stopCurrentRoutine]/[release].
     * @param onStep Callback sincronizado de cada paso para la UI visual.
     */
    fun transmitMorseCode(
        text: String,
        wpm: Int = 12,
        repeatCount: Int = 1,
        onStep: ((isLightOn: Boolean, isDash: Boolean, char: Char) -> Unit)? = null
    ) {
        stopCurrentRoutine()
        _torchMode.value = TorchMode.MORSE_TRANSMIT

        // Se compila la secuencia COMPLETA una sola vez y se
        // reutiliza en cada repetición.
        val sequence = MorseCodec.buildTransmissionSequence(text)
        // An empty sequence, for example from blank text, leaves the torch off and starts no job.
        if (sequence.isEmpty()) {
            turnOff()
            return
        }

        // Velocidad Morse en base a WPM
        val unitMs = (1200L / wpm.coerceIn(4, 30)).coerceAtLeast(40L)
        // The trimmed length is reported, so leading and trailing spaces are not counted.
        val totalLength = text.trim().length
        val infinite = repeatCount <= 0

        activeJob = scope.launch {
            _morseStatus.value = MorseTransmissionStatus(
                isTransmitting = true,
                totalChars = totalLength,
                repeatCount = repeatCount,
                currentIteration = 1
            )
            try {
                var repeat = 0
                // repeatCount of 0 or less loops until cancelled. Otherwise the loop runs exactly
                // repeatCount passes.
                while (isActive && (infinite || repeat < repeatCount)) {
                    repeat++
                    for ((index, scheduled) in sequence.withIndex()) {
                        val step = scheduled.step
                        // Exits between steps. delay below also throws on cancellation.
                        if (!isActive) break
                        val durationMs = step.durationUnits * unitMs
                        val isLight = step.isLightOn

                        // 1. Alterar el hardware de la linterna.
                        setPhysicalTorch(isLight)

                        // 2. Disparar el puente con la UI en tiempo real sincronizada.
                        val isDash = step is MorseCodec.MorseSignalStep.Dash
                        onStep?.invoke(isLight, isDash, scheduled.displayChar)

                        // 3. Actualizar progreso visual
                        _morseStatus.value = _morseStatus.value.copy(
                            isTransmitting = true,
                            currentLetter = scheduled.displayChar,
                            currentMorseCode = scheduled.morsePattern,
                            charIndex = scheduled.charIndex + 1,
                            progress = (index + 1).toFloat() / sequence.size.toFloat(),
                            isLightEmitting = isLight,
                            repeatCount = repeatCount,
                            currentIteration = repeat
                        )
                        delay(durationMs)
                    }
                    // Pequeña pausa entre repeticiones (10 unidades) si habrá otra pasada.
                    if (isActive && (infinite || repeat < repeatCount)) {
                        setPhysicalTorch(false)
                        onStep?.invoke(false, false, ' ')
                        _morseStatus.value = _morseStatus.value.copy(isLightEmitting = false)
                        delay(unitMs * 10L)
                    }
                }
            } finally {
                // Asegurar apagado limpio al finalizar; a cancelled routine leaves the torch to
                // whoever cancelled it.
                if (isActive) {
                    setPhysicalTorch(false)
                    onStep?.invoke(false, false, ' ')
                    _morseStatus.value = MorseTransmissionStatus(isTransmitting = false)
                    _torchMode.value = TorchMode.OFF
                }
            }
        }
    }

    /**
     * Variante sin repeticiones: transmite una sola vez y notifica (on, char).
     */
    fun transmitMorseCode(
        text: String,
        wpm: Int = 12,
        onStep: ((isLightOn: Boolean, char: Char) -> Unit)? = null
    ) {
        // Always a single pass. The dash flag is dropped.
        transmitMorseCode(text, wpm, 1) { isLightOn, _, char -> onStep?.invoke(isLightOn, char) }
    }

    fun turnOff() {
        stopCurrentRoutine()
        setPhysicalTorch(false)
        _torchMode.value = TorchMode.OFF
    }

    private fun stopCurrentRoutine() {
        // cancel() does not wait for the job to finish; the cancelled routine does no clean-up,
        // so the Morse status is reset here.
        activeJob?.cancel()
        activeJob = null
        _morseStatus.value = MorseTransmissionStatus()
    }

    fun release() {
        turnOff()
        // Once the scope is cancelled, routines started later never run.
        scope.cancel()
    }
}
