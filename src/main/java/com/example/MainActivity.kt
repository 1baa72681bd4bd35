/*
 * Hosts the app's whole Compose interface and the window settings it needs: the display is kept
 * awake, brightness requests from SurvivalViewModel are applied to the window, runtime permissions
 * are requested at start, and GPS is prompted for on location-based tabs. Every piece of UI reads
 * StateFlows collected from the view model, so callbacks only call view model methods and the tree
 * recomposes when a flow changes. License state picks one of three layers (handshake screen,
 * lockout screen or the tabbed scaffold). License, trial, update and GPS dialogs are then drawn
 * over whichever layer is showing, in that order.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SettingsInputComponent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.license.ui.LicenseActivationDialog
import com.example.license.ui.LicenseHandshakeScreen
import com.example.license.ui.LicenseLockoutScreen
import com.example.license.ui.LicenseStatusDialog
import com.example.license.ui.TrialStartupDialog
import com.example.license.ui.UpdateAvailableDialog
import com.example.ui.components.TacticalBottomNav
import com.example.ui.components.TacticalTopBar
import com.example.ui.screens.BatteryScreen
import com.example.ui.screens.FirstAidScreen
import com.example.ui.screens.FlashlightScreen
import com.example.ui.screens.MorseStudioScreen
import com.example.ui.screens.RescueMapScreen
import com.example.ui.screens.SatelliteSosScreen
import com.example.ui.screens.ScreenLanternOverlay
import com.example.ui.screens.SensorsScreen
import com.example.ui.screens.SirenScreen
import com.example.ui.theme.SurvivalFlashTheme
import com.example.ui.theme.survivalAmber
import com.example.ui.theme.tacticalSurface
import com.example.ui.tools.ToolsScreen
import com.example.viewmodel.SurvivalTab
import com.example.viewmodel.SurvivalViewModel

/**
 * Owns the activity-scoped view model and hands it to every screen, so all tabs share one instance
 * and one set of flows.
 */
class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate keeps the same instance across activity recreation, such as a
     * rotation. Internal visibility lets other code in this module reach it.
     */
    internal val viewModel: SurvivalViewModel by viewModels()

    /**
     * Refreshed on every resume because the GPS alert below can send the user to system location
     * settings, and coming back resumes this activity; the gate and prompt effect then read the
     * current GPS state.
     */
    override fun onResume() {
        super.onResume()
        // Refresh GPS status when returning to the activity
        viewModel.locationManager.refreshGpsStatus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn behind the system bars. The Scaffold below passes zero content insets,
        // so screens get no automatic padding for those bars.
        enableEdgeToEdge()

        // Keep the screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Apply brightness changes from the view model to the window
        viewModel.onScreenBrightnessChange = { value ->
            val lp = window.attributes
            lp.screenBrightness = value.coerceIn(0.01f, 1.0f)
            window.attributes = lp
        }

        // The brightness callback is assigned before this point, so a screen that asks for a
        // brightness change while composing already reaches the window. The callback clamps to
        // 0.01–1.0: 0 becomes 0.01, 1.4 becomes 1.0, and -1, which the window would read as
        // "follow system brightness", also becomes 0.01. Assigning the attributes back is what
        // makes the window apply the new value.
        setContent {
            // Observe states from survival view model
            val gpsState = viewModel.locationManager.gpsState.collectAsState()
            // Each collectAsState turns a flow into Compose State. Only the scopes that read a
            // State's value recompose when that flow emits.
            val nightVisionMode = viewModel.nightVisionMode.collectAsState()
            val lowPowerMode = viewModel.lowPowerWildernessMode.collectAsState()
            val proximityToggle = viewModel.proximityWaveToggleEnabled.collectAsState()
            val currentTab = viewModel.currentTab.collectAsState()
            val batteryTelemetry = viewModel.batteryOptimizer.telemetry.collectAsState()
            val satelliteTelemetry = viewModel.satelliteManager.telemetry.collectAsState()

            // Collect licensing states
            val licenseState = viewModel.licenseState.collectAsState()
            // Every license gate and dialog below reads this one licenseState. Verifying flags,
            // error text and device id therefore stay consistent between the screens and the
            // dialogs.
            val updateInfo = viewModel.updateInfo.collectAsState()
            val isCheckingUpdate = viewModel.isCheckingUpdate.collectAsState()
            // These three booleans only show or hide dialogs. Opening and dismissing go through
            // view model methods, never through local state.
            val showActivationDialog = viewModel.showActivationDialog.collectAsState()
            val showStatusDialog = viewModel.showStatusDialog.collectAsState()
            val showTrialStartupDialog = viewModel.showTrialStartupDialog.collectAsState()

            // Screen lantern color; null while the overlay is hidden
            var lanternColor by remember { mutableStateOf<com.example.viewmodel.LanternColor?>(null) }

            // Declared inside the composition, so it is rebuilt on each recomposition. It is
            // shared by the lockout screen, the license dialogs and the update dialog.
            fun openBrowserUrl(ctx: Context, url: String) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // If no installed app can open the URL, startActivity throws, the catch below
                    // swallows it, and the tap does nothing visible.
                    ctx.startActivity(intent)
                } catch (_: Exception) {
                    // Ignore when no activity can open the URL
                }
            }

            // Active Context for multi-permission request
            val context = LocalContext.current
            // The result map is ignored. Whatever the user grants or denies, the callback only
            // checks whether GPS is still off and prompts if so.
            val permissionLauncher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.RequestMultiplePermissions()
            ) { _ ->
                // Prompt for GPS if it is still disabled
                if (!viewModel.locationManager.isGpsEnabled) {
                    // Reads the manager's own flag rather than the collected gpsState, since this
                    // callback runs after the permission dialog closes, outside composition.
                    viewModel.locationManager.checkAndPromptGps(this@MainActivity)
                }
            }

            // Prompt for GPS when a location-based tab is open and GPS is disabled
            LaunchedEffect(currentTab.value, gpsState.value.isGpsEnabled) {
                // Keyed on both tab and GPS state, so it reruns when either changes. For example,
                // moving from LIGHT_SUITE to RESCUE_MAP with GPS off prompts once, and GPS turning
                // off while on SATELLITE_SOS prompts again. The same three tabs are listed in the
                // GPS alert condition further down, and the two lists must match.
                val isGpsRequired = currentTab.value == com.example.viewmodel.SurvivalTab.RESCUE_MAP || 
                                    currentTab.value == com.example.viewmodel.SurvivalTab.SATELLITE_SOS || 
                                    currentTab.value == com.example.viewmodel.SurvivalTab.TACTICAL_SENSORS
                if (isGpsRequired && !gpsState.value.isGpsEnabled) {
                    viewModel.locationManager.checkAndPromptGps(this@MainActivity)
                }
            }

            // Request permissions on startup
            LaunchedEffect(Unit) {
                // Keyed on Unit, so it runs once when this content first composes. It runs again
                // whenever the activity is recreated, because a new composition starts then. The
                // launcher is used from an effect, after composition has registered it.
                requestMissingPermissions(permissionLauncher, context)
            }

            // Night vision is passed to the theme, so toggling it recolors every screen and dialog
            // below at once.
            SurvivalFlashTheme(nightVisionMode = nightVisionMode.value) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // An activated license never locks. Without activation, the app locks if the
                    // trial is not active, has expired, or the clock is flagged as tampered.
                    // Example: not activated, trial active and not expired, but tampered, gives
                    // locked. Not activated with an active, unexpired, untampered trial gives
                    // unlocked.
                    val isLocked = !licenseState.value.isActivated && 
                                   (!licenseState.value.isTrialActive || 
                                    licenseState.value.isTrialExpired || 
                                    licenseState.value.isClockTampered)

                    // The handshake check comes before isLocked, so the handshake screen wins even
                    // when the lock condition is also true. isLocked still hides the trial
                    // reminder and GPS alert in that case. The activation, status and update
                    // dialogs can still appear over it.
                    if (!licenseState.value.isActivated && licenseState.value.isHandshakeRequired) {
                        // 1. Show the online handshake screen when required
                        LicenseHandshakeScreen(
                            isLoading = licenseState.value.isVerifying,
                            errorMessage = licenseState.value.errorMessage,
                            deviceId = licenseState.value.deviceId,
                            onConnectAndVerify = { viewModel.performOnlineHandshake() },
                            onOpenActivationDialog = { viewModel.openActivationDialog() }
                        )
                    } else if (isLocked) {
                        // A message from the license state always wins. Otherwise tampering picks
                        // the clock text, and every other locked case, including a trial that is
                        // simply not active, shows the trial-expired text. Example: expired and
                        // tampered with no error message gives the clock text.
                        val lockedErrorMsg = licenseState.value.errorMessage 
                            ?: if (licenseState.value.isClockTampered) "Clock rollback detected. Please restore correct system time." 
                               else "Your 7-day free trial has expired. Activate a license key to continue using Ultimate Survival Tools."
                        // 2. Show Activation Lockout Layout
                        LicenseLockoutScreen(
                            errorMessage = lockedErrorMsg,
                            deviceId = licenseState.value.deviceId,
                            onOpenActivationDialog = { viewModel.openActivationDialog() },
                            onOpenProductPage = {
                                openBrowserUrl(context, "https://vendor.example/apps_suite/product.php?slug=survival-tools")
                            },
                            onOpenPortalPage = {
                                openBrowserUrl(context, "https://vendor.example/apps_suite/portal.php")
                            }
                        )
                    } else {
                        // Check for Landscape orientation
                        val configuration = LocalConfiguration.current
                        // In landscape both bars are dropped. Since the bars hold the only tab
                        // controls drawn here, the tab cannot be changed in landscape from this
                        // file's UI.
                        val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

                        // 3. Main Tactical UI Scaffold
                        Scaffold(
                            topBar = {
                                if (!isLandscape) {
                                    // showUpdate is true only when an update object exists and
                                    // reports hasUpdate. The battery and satellite shortcuts
                                    // switch tabs through setTab, just like the bottom nav.
                                    TacticalTopBar(
                                        batteryPercent = batteryTelemetry.value.percentage,
                                        satelliteActive = satelliteTelemetry.value.isSatelliteConnected,
                                        onOpenBatteryHub = { viewModel.setTab(SurvivalTab.BATTERY_HUB) },
                                        onOpenSatelliteSos = { viewModel.setTab(SurvivalTab.SATELLITE_SOS) },
                                        nightVisionOn = nightVisionMode.value,
                                        onToggleNightVision = { viewModel.toggleNightVision() },
                                        lowPowerOn = lowPowerMode.value,
                                        onToggleLowPower = { viewModel.toggleLowPowerMode() },
                                        unusedFlag = proximityToggle.value,
                                        onToggleWave = { viewModel.toggleProximityWave() },
                                        isLicensed = licenseState.value.isActivated,
                                        licenseName = licenseState.value.currentTier,
                                        daysLeft = licenseState.value.trialDaysLeft,
                                        showUpdate = updateInfo.value != null && updateInfo.value!!.hasUpdate,
                                        onLicenseClick = { viewModel.openStatusDialog() },
                                        onUpdateClick = { updateInfo.value }
                                    )
                                }
                            },
                            bottomBar = {
                                if (!isLandscape) {
                                    // Selection is sent to setTab. The highlighted tab and the
                                    // screen shown both follow the currentTab flow rather than
                                    // local state.
                                    TacticalBottomNav(
                                        currentTab = currentTab.value,
                                        onTabSelected = { viewModel.setTab(it) }
                                    )
                                }
                            },
                            contentWindowInsets = WindowInsets(0, 0, 0, 0)
                        ) { innerPadding ->
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(innerPadding),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // Show the screen for the selected tab
                                when (currentTab.value) {
                                    // Only the flashlight screen gets the lantern callback.
                                    // Setting a colour makes the overlay below visible, and a
                                    // later Box child is drawn on top of the tab screen.
                                    SurvivalTab.LIGHT_SUITE -> FlashlightScreen(
                                        viewModel = viewModel,
                                        onActivateLantern = { color -> lanternColor = color }
                                    )
                                    // The remaining tabs get only the shared view model, so any
                                    // state they keep between tab switches has to live there.
                                    SurvivalTab.OPTICAL_MORSE -> MorseStudioScreen(viewModel = viewModel)
                                    SurvivalTab.TOOLS -> ToolsScreen(viewModel = viewModel)
                                    SurvivalTab.TACTICAL_SENSORS -> SensorsScreen(viewModel = viewModel)
                                    SurvivalTab.RESCUE_MAP -> RescueMapScreen(viewModel = viewModel)
                                    SurvivalTab.SATELLITE_SOS -> SatelliteSosScreen(viewModel = viewModel)
                                    SurvivalTab.FIRST_AID -> FirstAidScreen(viewModel = viewModel)
                                    SurvivalTab.ACOUSTIC_SIREN -> SirenScreen(viewModel = viewModel)
                                    SurvivalTab.BATTERY_HUB -> BatteryScreen(viewModel = viewModel)
                                }

                                // Overlaid floating high-contrast lantern (Visibility Gated)
                                androidx.compose.animation.AnimatedVisibility(
                                    visible = lanternColor != null,
                                    enter = androidx.compose.animation.fadeIn(),
                                    exit = androidx.compose.animation.fadeOut()
                                ) {
                                    // The let is needed because the overlay takes a non-null
                                    // colour. During the fade-out the colour is already null, so
                                    // nothing is drawn while exiting. Closing the overlay clears
                                    // the colour and hides it.
                                    lanternColor?.let { color ->
                                        ScreenLanternOverlay(
                                            viewModel = viewModel,
                                            activeColor = color,
                                            onClose = { lanternColor = null }
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // License dialogs layered over the content
                    if (showActivationDialog.value) {
                        // Dialogs are declared after the main content, so they are drawn over
                        // whichever layer the license gate chose. The loading flag and error text
                        // come from the same state the handshake and lockout screens read.
                        LicenseActivationDialog(
                            isLoading = licenseState.value.isVerifying,
                            errorMessage = licenseState.value.errorMessage,
                            onDismiss = { viewModel.dismissActivationDialog() },
                            onActivate = { key -> viewModel.activateLicense(key) },
                            onOpenProductPage = { openBrowserUrl(context, "https://vendor.example/apps_suite/product.php?slug=survival-tools") },
                            onOpenPortalPage = { openBrowserUrl(context, "https://vendor.example/apps_suite/portal.php") }
                        )
                    }

                    if (showStatusDialog.value) {
                        // Opening activation from here dismisses the status dialog first, so the
                        // two license dialogs are never shown together through this path.
                        LicenseStatusDialog(
                            isActivated = licenseState.value.isActivated,
                            tier = licenseState.value.currentTier,
                            customerName = licenseState.value.customerName,
                            key = licenseState.value.savedKey,
                            expiresAt = licenseState.value.expiresAt,
                            trialDaysLeft = licenseState.value.trialDaysLeft,
                            deviceId = licenseState.value.deviceId,
                            deviceModel = licenseState.value.deviceModel,
                            isCheckingUpdate = isCheckingUpdate.value,
                            onDismiss = { viewModel.dismissStatusDialog() },
                            onOpenActivation = {
                                viewModel.dismissStatusDialog()
                                viewModel.openActivationDialog()
                            },
                            onUnlinkDevice = { viewModel.unlinkDevice() },
                            onCheckForUpdates = { viewModel.checkForUpdates() },
                            onOpenProductPage = { openBrowserUrl(context, "https://vendor.example/apps_suite/product.php?slug=survival-tools") },
                            onOpenPortalPage = { openBrowserUrl(context, "https://vendor.example/apps_suite/portal.php") }
                        )
                    }

                    // Show trial reminder on startup (hidden while locked)
                    if (showTrialStartupDialog.value && !isLocked && !licenseState.value.isActivated) {
                        // The view model flag alone is not enough: the reminder is also hidden
                        // while locked or once activated, even if the flag is still set.
                        TrialStartupDialog(
                            daysLeft = licenseState.value.trialDaysLeft,
                            onDismiss = { viewModel.dismissTrialStartupDialog() },
                            onActivateNow = {
                                viewModel.dismissTrialStartupDialog()
                                viewModel.openActivationDialog()
                            }
                        )
                    }

                    // Update dialog
                    val updateVal = updateInfo.value
                    // Copying into a local val lets the null check smart-cast, so the dialog gets
                    // a non-null value. It stays up as long as the flow holds an update with
                    // hasUpdate set.
                    if (updateVal != null && updateVal.hasUpdate) {
                        UpdateAvailableDialog(
                            updateInfo = updateVal,
                            onDismiss = { viewModel.dismissUpdateDialog() },
                            onDownload = { downloadUrl ->
                                openBrowserUrl(context, downloadUrl)
                            }
                        )
                    }

                    // If tab is Rescue or others needing GPS and it is OFF, show an intercepting alert
                    if ((currentTab.value == SurvivalTab.RESCUE_MAP || currentTab.value == SurvivalTab.SATELLITE_SOS || currentTab.value == SurvivalTab.TACTICAL_SENSORS) && !gpsState.value.isGpsEnabled && !isLocked) {
                        // An empty dismiss handler means back presses and outside taps cannot
                        // close the alert. It disappears only when gpsState reports GPS on, the
                        // tab changes, or the lock condition becomes true.
                        AlertDialog(
                            onDismissRequest = { /* Keep Open */ },
                            confirmButton = {
                                Button(
                                    onClick = { 
                                        viewModel.locationManager.checkAndPromptGps(this@MainActivity) 
                                    },
                                    shape = RoundedCornerShape(8.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = survivalAmber, contentColor = Color.Black)
                                ) {
                                    // Re-runs the same GPS prompt that the tab effect and
                                    // permission callback use.
                                    Text("Enable GPS Now", fontWeight = FontWeight.ExtraBold)
                                }
                            },
                            dismissButton = {
                                OutlinedButton(
                                    onClick = { viewModel.locationManager.openLocationSettings(this@MainActivity) },
                                    shape = RoundedCornerShape(8.dp)
                                ) {
                                    // Sends the user to system settings. On return, onResume
                                    // refreshes GPS status and the alert condition is evaluated
                                    // again.
                                    Text("Open Settings")
                                }
                            },
                            icon = {
                                Icon(Icons.Default.SettingsInputComponent, contentDescription = null, tint = survivalAmber)
                            },
                            title = {
                                Text("GPS Sensors Standby", fontWeight = FontWeight.ExtraBold)
                            },
                            text = {
                                Text("Global positioning sats require accurate hardware radio linkages to trace precisely. Proceed to configure your chipset telemetry frequencies.")
                            },
                            shape = RoundedCornerShape(16.dp),
                            containerColor = tacticalSurface
                        )
                    }
                }
            }
        }
    }
}
