/*
 * Ties the survival tools (torch, siren, haptics, sensors, location, satellite and acoustic
 * links), a Room-backed repository and an offline licensing flow into one Android ViewModel for
 * the UI. Each piece of UI state is a private MutableStateFlow exposed read-only, and action
 * methods either set these directly or launch viewModelScope coroutines for repository, satellite
 * and license calls. During construction, sensor and battery callbacks are wired to the torch and
 * haptics. The init block then starts the sensors and low-rate location, launches collectors that
 * pass torch mode, compass heading and GPS altitude between components, and loads the license
 * state. onCleared releases the hardware.
 */
package com.example.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.acoustic.AcousticReceiver
import com.example.acoustic.AcousticTransmitter
import com.example.data.local.BreadcrumbPoint
import com.example.data.local.RescueLog
import com.example.data.local.SurvivalDatabase
import com.example.data.local.SurvivalRepository
import com.example.data.local.Waypoint
import com.example.data.local.WaypointCategory
import com.example.hardware.AcousticDistressSynthesizer
import com.example.hardware.BatteryOptimizer
import com.example.hardware.FlashlightController
import com.example.hardware.HapticManager
import com.example.hardware.HeartRateAnalyzer
import com.example.hardware.PowerProfile
import com.example.hardware.SurvivalSensors
import com.example.hardware.TorchAutoOffTimer
import com.example.hardware.TorchMode
import com.example.license.LicenseManager
import com.example.license.UpdateInfo
import com.example.license.VerificationStatus
import com.example.location.RescueLocationManager
import com.example.location.SatelliteSosManager
import com.example.morse.MorseOpticalAnalyzer
import kotlin.math.abs
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Owns every hardware controller it creates, so each one that exposes release or stop is shut down
 * in onCleared when the ViewModel goes away.
 */
class SurvivalViewModel(application: Application) : AndroidViewModel(application) {

    // Database & Repository
    private val db = SurvivalDatabase.getDatabase(application)
    /**
     * All Room reads and writes go through this repository; the DAO is not used directly anywhere
     * else here.
     */
    private val repository = SurvivalRepository(db.survivalDao())

    // Managers / Controllers / Synthesizers
    val licenseManager = LicenseManager(application)
    /**
     * Starts as a default LicenseUiState, is replaced synchronously inside init by
     * initLicenseSystem, and is then refined by that method's background coroutine and by the
     * handshake, activation and unlink actions.
     */
    private val _licenseState = MutableStateFlow(LicenseUiState())
    val licenseState: StateFlow<LicenseUiState> = _licenseState.asStateFlow()

    private val _updateInfo = MutableStateFlow<UpdateInfo?>(null)
    val updateInfo: StateFlow<UpdateInfo?> = _updateInfo.asStateFlow()

    private val _isCheckingUpdate = MutableStateFlow(false)
    val isCheckingUpdate: StateFlow<Boolean> = _isCheckingUpdate.asStateFlow()

    private val _showActivationDialog = MutableStateFlow(false)
    val showActivationDialog: StateFlow<Boolean> = _showActivationDialog.asStateFlow()

    private val _showStatusDialog = MutableStateFlow(false)
    val showStatusDialog: StateFlow<Boolean> = _showStatusDialog.asStateFlow()

    private val _showTrialStartupDialog = MutableStateFlow(false)
    val showTrialStartupDialog: StateFlow<Boolean> = _showTrialStartupDialog.asStateFlow()

    /**
     * Shared by initLicenseSystem and performOnlineHandshake so the trial startup dialog is raised
     * at most once per ViewModel instance; it is not persisted, so a new instance can show it
     * again.
     */
    private var hasShownTrialDialogThisSession = false

    val flashlight = FlashlightController(application)
    val siren = AcousticDistressSynthesizer()
    val haptics = HapticManager(application)
    val locationManager = RescueLocationManager(application)
    val morseOpticalAnalyzer = MorseOpticalAnalyzer()
    val heartRateAnalyzer = HeartRateAnalyzer()

    val satelliteManager = SatelliteSosManager(application)
    val acousticTransmitter = AcousticTransmitter(application)
    val acousticReceiver = AcousticReceiver(application, haptics)

    /**
     * The lambda reaches flashlight and haptics only when BatteryOptimizer calls it: it switches
     * the torch off and gives one short tap.
     */
    val batteryOptimizer = BatteryOptimizer(application) {
        flashlight.turnOff()
        haptics.pulseHeadingLock() // short tactile tap
    }

    /**
     * The wave callback reads the toggle flow each time it fires, so waves are ignored while the
     * user has the gesture disabled; when enabled, each wave flips the constant torch and taps.
     */
    val sensors = SurvivalSensors(application) {
        // Proximity wave callback
        if (_proximityWaveToggleEnabled.value) {
            flashlight.toggleConstantTorch()
            haptics.pulseHeadingLock()
        }
    }

    // Active Suite State
    private val _currentTab = MutableStateFlow(SurvivalTab.LIGHT_SUITE)
    val currentTab: StateFlow<SurvivalTab> = _currentTab.asStateFlow()

    private val _nightVisionMode = MutableStateFlow(false)
    val nightVisionMode: StateFlow<Boolean> = _nightVisionMode.asStateFlow()

    private val _lowPowerWildernessMode = MutableStateFlow(false)
    val lowPowerWildernessMode: StateFlow<Boolean> = _lowPowerWildernessMode.asStateFlow()

    // Proximity Gesture Toggle (Waving optical sensor)
    private val _proximityWaveToggleEnabled = MutableStateFlow(true)
    val proximityWaveToggleEnabled: StateFlow<Boolean> = _proximityWaveToggleEnabled.asStateFlow()

    // Screen Lantern States
    private val _screenLantern = MutableStateFlow(ScreenLanternState())
    val screenLantern: StateFlow<ScreenLanternState> = _screenLantern.asStateFlow()

    // Haptic Compass Bearing States
    private val _lockedBearing = MutableStateFlow<Float?>(null)
    val lockedBearing: StateFlow<Float?> = _lockedBearing.asStateFlow()

    /**
     * Epoch milliseconds of the last on-target compass pulse; the compass collector uses it to
     * space pulses at least 600 ms apart.
     */
    private var lastHeadingHapticTime: Long = 0L

    // Morse Code States
    private val _morseInputText = MutableStateFlow("SOS")
    val morseInputText: StateFlow<String> = _morseInputText.asStateFlow()

    /**
     * Default speed of 12 words per minute; setMorseWpm keeps later values within 5 to 30.
     */
    private val _morseWpm = MutableStateFlow(12)
    val morseWpm: StateFlow<Int> = _morseWpm.asStateFlow()

    // Rescue Registers (from Room)
    val waypoints: StateFlow<List<Waypoint>> = repository.waypoints
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Like waypoints above, WhileSubscribed(5000) keeps the Room query collected for five seconds
     * after the last subscriber leaves, so a brief UI rebuild does not restart it; until the first
     * row set arrives, the value is an empty list.
     */
    val breadcrumbs: StateFlow<List<BreadcrumbPoint>> = repository.breadcrumbs
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val rescueLogs: StateFlow<List<RescueLog>> = repository.rescueLogs
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Callback to adjust screen brightness
    var onScreenBrightnessChange: ((Float) -> Unit)? = null

    /**
     * Order matters here: sensors start before their compass flow is collected, location starts
     * before its GPS flow is forwarded, and licensing runs last.
     */
    init {
        // Start sensing hardware telemetry
        sensors.startListening()

        // Monitor Torch State to sync with Battery Optimizer
        viewModelScope.launch {
            // Any mode other than OFF counts as active, so every emission calls exactly one of the
            // two optimizer hooks.
            flashlight.torchMode.collect { mode ->
                if (mode != TorchMode.OFF) {
                    batteryOptimizer.onTorchActivated()
                } else {
                    batteryOptimizer.onTorchDeactivated()
                }
            }
        }

        // Observe Compass Azimuth to trigger haptic bearing lock alerts
        viewModelScope.launch {
            sensors.compassData.collect { compass ->
                val target = _lockedBearing.value
                if (target != null) {
                    // The absolute difference is also tested near 360 so that headings on either
                    // side of north match; for example, azimuth 358 and target 2 give 356, which
                    // counts as on target, while azimuth 10 and target 4 give 6, which does not.
                    val variance = abs(compass.azimuthDegrees - target)
                    val isOnTarget = variance <= 4f || variance >= 356f
                    
                    val now = System.currentTimeMillis()
                    // With lastHeadingHapticTime still at 0, the first on-target reading pulses at
                    // once; after that, staying on target produces at most one pulse every 600 ms.
                    if (isOnTarget && (now - lastHeadingHapticTime) > 600) {
                        lastHeadingHapticTime = now
                        haptics.pulseHeadingLock()
                    }
                }
            }
        }

        // Start receiving location in low rate initially
        locationManager.startLocationUpdates(highPrecision = false)

        // Feed GPS altitude to the sensors
        viewModelScope.launch {
            // Every GPS update forwards altitude, accuracy and fix flag, so the sensors can use or
            // ignore the GPS altitude depending on fix quality.
            locationManager.gpsState.collect { gps ->
                sensors.updateGpsAltitude(gps.altitudeMeters, gps.accuracyMeters, gps.hasFix)
            }
        }

        // Initialize offline licensing system
        initLicenseSystem()
    }

    // --- Actions ---

    fun setTab(tab: SurvivalTab) {
        _currentTab.value = tab
    }

    fun toggleNightVision() {
        _nightVisionMode.value = !_nightVisionMode.value
    }

    /**
     * setPowerProfile below sets the same flag and sensor mode again, and it also changes location
     * precision and brightness. Turning low power off always selects NORMAL, even after
     * EXTREME_SURVIVAL, and night vision stays on in that case.
     */
    fun toggleLowPowerMode() {
        val nextVal = !_lowPowerWildernessMode.value
        _lowPowerWildernessMode.value = nextVal
        sensors.setLowPowerMode(nextVal)

        // Apply the matching power profile
        setPowerProfile(if (nextVal) PowerProfile.WILDERNESS_ECO else PowerProfile.NORMAL)
    }

    /**
     * BatteryOptimizer reports a brightness factor through the lambda, which passes it to
     * onScreenBrightnessChange; if no listener is set, the factor is dropped. Only WILDERNESS_ECO
     * and EXTREME_SURVIVAL count as low power, and every other profile restarts location in high
     * precision.
     */
    fun setPowerProfile(profile: PowerProfile) {
        batteryOptimizer.setPowerProfile(profile) { factor ->
            onScreenBrightnessChange?.invoke(factor)
        }

        val lowPowerState = (profile == PowerProfile.WILDERNESS_ECO || profile == PowerProfile.EXTREME_SURVIVAL)
        _lowPowerWildernessMode.value = lowPowerState
        sensors.setLowPowerMode(lowPowerState)

        // Location polling interval adjusts dynamically
        locationManager.startLocationUpdates(highPrecision = !lowPowerState)

        // EXTREME survival also switches on night vision
        if (profile == PowerProfile.EXTREME_SURVIVAL) {
            // Night vision is only switched on here, never off, so leaving EXTREME_SURVIVAL keeps
            // whatever the user last had.
            _nightVisionMode.value = true
        }
    }

    fun setTorchAutoOffTimer(timer: TorchAutoOffTimer) {
        batteryOptimizer.setAutoOffTimer(timer)
    }

    fun toggleProximityWave() {
        _proximityWaveToggleEnabled.value = !_proximityWaveToggleEnabled.value
    }

    /**
     * The defaults read the current state, so callers can change one field alone; for example,
     * setScreenLantern(false) turns the lantern off but keeps its colour and brightness.
     */
    fun setScreenLantern(active: Boolean, color: LanternColor = _screenLantern.value.color, brightness: Float = _screenLantern.value.brightness) {
        _screenLantern.value = ScreenLanternState(
            isActive = active,
            color = color,
            brightness = brightness
        )
    }

    /**
     * Null clears the lock and stops the compass collector's pulses. A new bearing gives one
     * confirming tap straight away, which does not touch lastHeadingHapticTime, so an on-target
     * pulse can follow within 600 ms.
     */
    fun setLockedBearing(bearing: Float?) {
        _lockedBearing.value = bearing
        if (bearing != null) {
            haptics.pulseHeadingLock()
        }
    }

    fun setMorseInputText(text: String) {
        _morseInputText.value = text
    }

    fun setMorseWpm(wpm: Int) {
        // Out-of-range speeds are clamped rather than rejected; for example, 40 becomes 30 and 2
        // becomes 5.
        _morseWpm.value = wpm.coerceIn(5, 30)
    }

    fun transmitCurrentMorse(repeatCount: Int = 1) {
        // Empty or whitespace-only input is sent as SOS. The torch callback vibrates only during
        // on phases, passing the dot flag so dots and dashes feel different.
        val text = _morseInputText.value.ifBlank { "SOS" }
        flashlight.transmitMorseCode(text, _morseWpm.value, repeatCount) { isOn, dot, _ ->
            // Trigger vibration pulse matching light pulses!
            if (isOn) {
                haptics.pulseMorse(dot)
            }
        }
    }

    fun setManualMorsePulse(enabled: Boolean) {
        flashlight.setManualTorchPulse(enabled)
        if (enabled) {
            haptics.pulseMorse(false) // Tactile confirmation
        }
    }

    /**
     * The GPS snapshot is read when the coroutine runs, not when the call is made, and it is
     * stored even without a fix, unlike breadcrumbs. A blank title becomes the current
     * milliseconds modulo 1000, such as Waypoint #456, so generated titles range from 0 to 999 and
     * can repeat.
     */
    fun addWaypoint(title: String, category: WaypointCategory, notes: String = "") {
        viewModelScope.launch {
            val curGps = locationManager.gpsState.value
            val wp = Waypoint(
                title = title.ifBlank { "Waypoint #${System.currentTimeMillis() % 1000}" },
                category = category,
                latitude = curGps.latitude,
                longitude = curGps.longitude,
                altitudeMeters = curGps.altitudeMeters,
                notes = notes
            )
            repository.addWaypoint(wp)
            // This runs only after the insert returns, so the tap confirms a stored waypoint; if
            // the insert throws, the coroutine ends without it.
            haptics.pulseHeadingLock() // haptic confirmation of waypoint logging
        }
    }

    fun deleteWaypoint(id: Long) {
        viewModelScope.launch {
            repository.removeWaypoint(id)
        }
    }

    fun recordBreadcrumbNow() {
        viewModelScope.launch {
            val curGps = locationManager.gpsState.value
            // Without a GPS fix nothing is recorded and the caller gets no signal, so breadcrumb
            // trails contain only fixed positions.
            if (curGps.hasFix) {
                repository.recordBreadcrumb(
                    BreadcrumbPoint(
                        latitude = curGps.latitude,
                        longitude = curGps.longitude,
                        altitudeMeters = curGps.altitudeMeters
                    )
                )
            }
        }
    }

    fun clearBreadcrumbs() {
        viewModelScope.launch {
            repository.clearTrail()
        }
    }

    fun resetStepCount() {
        sensors.resetStepCount()
    }

    /**
     * The message and GPS snapshot are captured before the log coroutine starts. The SMS dispatch
     * and haptic pulse then run at once and do not wait for the log insert to finish.
     */
    fun broadcastEmergencySosDispatch() {
        val msg = locationManager.buildDistressBroadcastMessage()
        val gps = locationManager.gpsState.value
        
        // 1. Log rescue event
        viewModelScope.launch {
            repository.saveRescueLog(
                RescueLog(
                    messageText = msg,
                    latitude = gps.latitude,
                    longitude = gps.longitude,
                    altitudeMeters = gps.altitudeMeters
                )
            )
        }

        // 2. Dispatch SMS broadcast
        locationManager.dispatchSmsBroadcast(msg)

        // 3. SOS tactile pulse
        haptics.pulseSosTactile()
    }

    /**
     * Coordinates come from the caller rather than gpsState. The pulse fires before transmission,
     * and the log is saved only after performSatelliteTransmission returns, recording its result
     * message under a satellite channel tag; if the transmission throws, no log is written.
     */
    fun transmitSatelliteSos(latitude: Double, longitude: Double, altitudeM: Double, onProgress: (String, Float) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            // SOS tactile pulse
            haptics.pulseSosTactile()

            val resultMsg = satelliteManager.performSatelliteTransmission(latitude, longitude, altitudeM, onProgress)
            
            repository.saveRescueLog(
                RescueLog(
                    messageText = resultMsg,
                    latitude = latitude,
                    longitude = longitude,
                    altitudeMeters = altitudeM,
                    channel = "3GPP_NTN_SATELLITE"
                )
            )
        }
    }

    // --- License Operations ---

    private fun initLicenseSystem() {
        // Load persisted state synchronously
        val deviceId = licenseManager.getDeviceId()
        val deviceModel = licenseManager.getDeviceModel()
        val isActivated = licenseManager.isActivated()
        val isTrialInit = licenseManager.isTrialInitialized()

        // The synchronous pass picks one of three starting states: activated, which is assumed
        // valid until verified; fresh install, which needs a handshake; or a previously started
        // trial, which is judged from cached values. This lets the UI draw a license state before
        // any network or verification work finishes.
        if (isActivated) {
            // Tier activated, we assume VALID until offline/online check
            _licenseState.value = LicenseUiState(
                isActivated = true,
                isTrialActive = false,
                isHandshakeRequired = false,
                isTrialExpired = false,
                currentTier = licenseManager.getTier(),
                customerName = licenseManager.getCustomerName(),
                savedKey = licenseManager.getSavedKey(),
                expiresAt = licenseManager.getExpiresAt(),
                deviceId = deviceId,
                deviceModel = deviceModel
            )
        } else if (!isTrialInit) {
            // Fresh installation - Handshake Required
            _licenseState.value = LicenseUiState(
                isActivated = false,
                isTrialActive = false,
                isHandshakeRequired = true,
                isTrialExpired = false,
                deviceId = deviceId,
                deviceModel = deviceModel
            )
        } else {
            // User previously connected or is offline
            val now = System.currentTimeMillis()
            val trialExp = licenseManager.getTrialExpiresEpoch()
            val cachedOffset = licenseManager.getCachedTrialDays()
            val cachedActive = licenseManager.getCachedTrialActive()

            // Quick preliminary check based on the locally stored timestamp
            val isTimeValid = if (trialExp > 0L) now < trialExp else true
            // A zero stored expiry counts as still in time, so the cached active flag alone
            // decides; a positive expiry that has passed marks the trial expired even if the cache
            // says active.
            val stillActive = cachedActive && isTimeValid

            _licenseState.value = LicenseUiState(
                isActivated = false,
                isTrialActive = stillActive,
                isHandshakeRequired = false,
                isTrialExpired = !stillActive,
                trialDaysLeft = if (stillActive) cachedOffset else 0,
                deviceId = deviceId,
                deviceModel = deviceModel
            )
        }

        // Launch background verifications
        viewModelScope.launch {
            // Activation is read again when the coroutine runs, so an activation that completed in
            // the meantime takes the verify branch.
            if (!licenseManager.isActivated()) {
                val trialStatus = licenseManager.checkTrial()
                // Expired is derived as neither active nor awaiting handshake; for example,
                // inactive with a handshake required is shown as needing a handshake, not as
                // expired.
                _licenseState.update {
                    it.copy(
                        isTrialActive = trialStatus.isTrialActive,
                        isHandshakeRequired = trialStatus.isHandshakeRequired,
                        isTrialExpired = !trialStatus.isTrialActive && !trialStatus.isHandshakeRequired,
                        isClockTampered = trialStatus.isClockTampered,
                        trialDaysLeft = trialStatus.trialDaysLeft,
                        errorMessage = if (trialStatus.isClockTampered) {
                            trialStatus.message
                        } else it.errorMessage // keeps a message a handshake tapped meanwhile has set
                    )
                }
                
                // Show the trial startup dialog once per session
                if (trialStatus.isTrialActive && !hasShownTrialDialogThisSession) {
                    hasShownTrialDialogThisSession = true
                    _showTrialStartupDialog.value = true
                }
            } else {
                // Activation token verify
                val result = licenseManager.verify()
                // An invalid result in OFFLINE_GRACE keeps the activated state; any other invalid
                // result drops the activation and marks the trial expired with the verifier's
                // message.
                if (!result.isValid && result.status != VerificationStatus.OFFLINE_GRACE) {
                    _licenseState.update {
                        it.copy(
                            isActivated = false,
                            isTrialExpired = true,
                            errorMessage = result.message
                        )
                    }
                }
                
                // A valid result refreshes tier and expiry from the manager, since verification
                // may have changed the stored values.
                if (result.isValid) {
                    _licenseState.update {
                        it.copy(
                            currentTier = licenseManager.getTier(),
                            expiresAt = licenseManager.getExpiresAt()
                        )
                    }
                }
            }

            // Check update portal asynchronously
            val update = licenseManager.checkUpdate()
            // At startup only an update that reports hasUpdate is stored, so a null or no-update
            // reply leaves the dialog closed.
            if (update != null && update.hasUpdate) {
                _updateInfo.value = update
            }
        }
    }

    /**
     * The branches are checked in order: handshake still required, trial active, clock tampered,
     * and otherwise expired with a fixed message. Each branch clears isVerifying.
     */
    fun performOnlineHandshake() {
        viewModelScope.launch {
            _licenseState.update { it.copy(isVerifying = true, errorMessage = null) }
            val status = licenseManager.checkTrial()
            
            if (status.isHandshakeRequired) {
                _licenseState.update {
                    it.copy(
                        isVerifying = false,
                        errorMessage = status.message
                    )
                }
            } else if (status.isTrialActive) {
                _licenseState.update {
                    it.copy(
                        isVerifying = false,
                        isHandshakeRequired = false,
                        isTrialActive = true,
                        trialDaysLeft = status.trialDaysLeft,
                        isTrialExpired = false,
                        errorMessage = null
                    )
                }
                if (!hasShownTrialDialogThisSession) {
                    hasShownTrialDialogThisSession = true
                    _showTrialStartupDialog.value = true
                }
            } else if (status.isClockTampered) {
                _licenseState.update {
                    it.copy(
                        isVerifying = false,
                        isHandshakeRequired = false,
                        isTrialActive = false,
                        isTrialExpired = true,
                        isClockTampered = true,
                        errorMessage = status.message
                    )
                }
            } else {
                _licenseState.update {
                    it.copy(
                        isVerifying = false,
                        isHandshakeRequired = false,
                        isTrialActive = false,
                        isTrialExpired = true,
                        errorMessage = "Trial has concluded. Please activate a license."
                    )
                }
            }
        }
    }

    /**
     * On success, all trial and tamper flags are cleared and the customer details are reloaded
     * from the manager. The activation dialog closes only on success; on failure it stays open
     * showing the error, or a generic text when the exception has none.
     */
    fun activateLicense(key: String) {
        viewModelScope.launch {
            _licenseState.update { it.copy(isVerifying = true, errorMessage = null) }
            val res = licenseManager.activate(key)
            if (res.isSuccess) {
                _licenseState.update {
                    it.copy(
                        isVerifying = false,
                        isActivated = true,
                        isTrialActive = false,
                        isHandshakeRequired = false,
                        isTrialExpired = false,
                        isClockTampered = false,
                        currentTier = licenseManager.getTier(),
                        customerName = licenseManager.getCustomerName(),
                        savedKey = licenseManager.getSavedKey(),
                        expiresAt = licenseManager.getExpiresAt(),
                        errorMessage = null
                    )
                }
                _showActivationDialog.value = false
            } else {
                _licenseState.update {
                    it.copy(
                        isVerifying = false,
                        errorMessage = res.exceptionOrNull()?.message ?: "Activation failed."
                    )
                }
            }
        }
    }

    /**
     * The device is deactivated first and the local state reset to FREE with no key. The status
     * dialog closes before the trial is rechecked, so the trial fields update a moment later.
     * errorMessage is left unchanged.
     */
    fun unlinkDevice() {
        viewModelScope.launch {
            licenseManager.deactivate()
            _licenseState.update {
                it.copy(
                    isActivated = false,
                    currentTier = "FREE",
                    customerName = "",
                    savedKey = null
                )
            }
            _showStatusDialog.value = false
            
            // Re-check the trial
            val t = licenseManager.checkTrial()
            _licenseState.update {
                it.copy(
                    isTrialActive = t.isTrialActive,
                    isHandshakeRequired = t.isHandshakeRequired,
                    isTrialExpired = !t.isTrialActive && !t.isHandshakeRequired,
                    isClockTampered = t.isClockTampered,
                    trialDaysLeft = t.trialDaysLeft
                )
            }
        }
    }

    /**
     * The checking flag brackets the call. Unlike the startup check, any non-null reply is stored
     * even when it reports no update, so the UI can show an up-to-date result.
     */
    fun checkForUpdates() {
        viewModelScope.launch {
            _isCheckingUpdate.value = true
            val update = licenseManager.checkUpdate()
            _isCheckingUpdate.value = false
            
            if (update != null) {
                _updateInfo.value = update
            }
        }
    }

    fun openActivationDialog() {
        // Clears any error left from an earlier attempt so the dialog opens without a stale
        // message.
        _licenseState.update { it.copy(errorMessage = null) }
        _showActivationDialog.value = true
    }

    fun dismissActivationDialog() {
        _showActivationDialog.value = false
    }

    fun openStatusDialog() {
        _showStatusDialog.value = true
    }

    fun dismissStatusDialog() {
        _showStatusDialog.value = false
    }

    fun dismissTrialStartupDialog() {
        _showTrialStartupDialog.value = false
    }

    fun dismissUpdateDialog() {
        // Setting updateInfo back to null is the only way it is cleared; the startup check or
        // checkForUpdates can set it again.
        _updateInfo.value = null
    }


    /**
     * viewModelScope coroutines, including the collectors started in init, are cancelled by the
     * framework; this method stops sensors and location and releases the audio and torch
     * controllers.
     */
    override fun onCleared() {
        super.onCleared()
        sensors.stopListening()
        flashlight.release()
        siren.release()
        batteryOptimizer.release()
        locationManager.stopLocationUpdates()
        acousticTransmitter.release()
        acousticReceiver.release()
    }
}
