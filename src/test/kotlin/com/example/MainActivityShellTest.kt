/*
 * Drives MainActivity through its licence states: a fresh install whose trial and key the
 * LicenseServerStub refuses, a running trial with the server unreachable, and an expired trial.
 * Every class orders AppLaunchRule before the compose rule, so preferences, singletons and the
 * server property are ready when the activity starts. Tests find controls by visible text or test
 * tag. They check results on the view model's state flows, on intents recorded by the shadow
 * activity, or on window attributes.
 */
package com.example

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.lifecycle.Lifecycle
import com.example.ui.tools.answerPermissions
import com.example.viewmodel.SurvivalTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.LicenseServerStub

@RunWith(RobolectricTestRunner::class)
class FreshInstallTest {
    /**
     * With no trial data, the first screen is the online handshake.
     */
    @get:Rule(order = 0) val launch = AppLaunchRule(trialDaysLeft = null, standIn = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Server replies arrive asynchronously, so this polls the tree for up to 30 s for a node
     * containing the text.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun handshakeRefusedThenKeyRefused() {
        compose.onNodeWithText("ONLINE HANDSHAKE REQUIRED").assertExists()
        compose.onNodeWithText("DEVICE ID: ${compose.activity.viewModel.licenseManager.getDeviceId()}").assertExists()
        compose.onNodeWithText("CONNECT & START TRIAL").performClick()
        waitForText(LicenseServerStub.TRIAL_REFUSED)
        // A refused trial keeps the user on the handshake screen.
        compose.onNodeWithText("ONLINE HANDSHAKE REQUIRED").assertExists()

        compose.onNodeWithText("I already have a license key").performClick()
        // Pressing ACTIVATE while the key field is still empty must leave errorMessage null.
        compose.onNodeWithText("ACTIVATE").performClick()
        compose.waitForIdle()
        assertEquals(null, compose.activity.viewModel.licenseState.value.errorMessage)
        // hasSetTextAction matches the key field; onNode fails if more than one node matches.
        compose.onNode(hasSetTextAction()).performTextInput("UST-1234-5678-9ABC")
        compose.onNodeWithText("ACTIVATE").performClick()
        waitForText(LicenseServerStub.ACTIVATION_REFUSED)
        assertTrue(!compose.activity.viewModel.licenseState.value.isActivated)
    }
}

@RunWith(RobolectricTestRunner::class)
class RunningTrialTest {
    /**
     * A trial started earlier with 3 days left, and a closed port as the server.
     */
    @get:Rule(order = 0) val launch = AppLaunchRule(trialDaysLeft = 3)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startRequestsMissingPermissionsAndTrialReminderLeadsToMainScreen() {
        // The shadow keeps the activity's last permission request; orEmpty turns a missing request
        // into an empty list, which the assertion message then shows.
        val requested = shadowOf(compose.activity).lastRequestedPermission?.requestedPermissions?.toList().orEmpty()
        assertTrue(requested.toString(), requested.containsAll(listOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)))
        // The rule's expiry, a minute short of 3 days, must read as 3 days left.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("3 days left", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.continueTrial()
        compose.onNodeWithTag("topbar_license_pill").assertExists()
        compose.onNodeWithTag("tactical_bottom_navigation").assertExists()
    }

    @Test
    fun barsSwitchTabsNightVisionAndPowerProfile() {
        compose.continueTrial()
        val vm = compose.activity.viewModel
        val bottomTabs = listOf(SurvivalTab.OPTICAL_MORSE, SurvivalTab.TOOLS, SurvivalTab.FIRST_AID, SurvivalTab.LIGHT_SUITE)
        for (tab in bottomTabs) {
            // Tags follow the enum name in lower case, so OPTICAL_MORSE gives nav_optical_morse;
            // assertIsSelected checks the item that was clicked.
            compose.onNodeWithTag("nav_${tab.name.lowercase()}").performClick().assertIsSelected()
            assertEquals(tab, vm.currentTab.value)
        }
        compose.onNodeWithTag("topbar_battery_pill").performClick()
        assertEquals(SurvivalTab.BATTERY_HUB, vm.currentTab.value)

        compose.onNodeWithTag("toggle_night_vision_button").performClick()
        assertTrue(vm.nightVisionMode.value)
        compose.onNodeWithTag("toggle_low_power_button").performClick()
        compose.waitForIdle()
        assertTrue(vm.lowPowerWildernessMode.value)
        // A window brightness of -1 means no override and 1 means full brightness, so a value
        // inside this range shows that a dimmed override was set.
        assertTrue(compose.activity.window.attributes.screenBrightness in 0.01f..0.99f)
    }

    @Test
    fun gpsOffOnLocationTabsShowsStandbyDialog() {
        // GPS is switched off in the shadow, and the view model's location manager re-reads the
        // provider state before the main screen appears.
        shadowOf(compose.activity.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        compose.activity.viewModel.locationManager.refreshGpsStatus()
        compose.continueTrial()
        for (tab in listOf("nav_rescue_map", "nav_tactical_sensors")) {
            compose.onNodeWithTag(tab).performClick()
            compose.onNodeWithText("GPS Sensors Standby").assertExists()
            compose.onNodeWithText("Open Settings").performClick()
            compose.onNodeWithText("Enable GPS Now").performClick()
            // Drains the shadow's queue of started activities until it returns null, so each tab
            // counts only the intents started by its own two buttons.
            val started = generateSequence { shadowOf(compose.activity).nextStartedActivity }.map(Intent::getAction).toList()
            assertTrue(started.toString(), started.count { it == Settings.ACTION_LOCATION_SOURCE_SETTINGS } >= 2)
        }
        // Selected through the view model rather than by a tag, and expected to show the same
        // standby dialog.
        compose.activity.viewModel.setTab(SurvivalTab.SATELLITE_SOS)
        compose.onNodeWithText("GPS Sensors Standby").assertExists()
    }

    /**
     * Under LocationPermissionShadow, a request made without the permission throws, and an empty
     * listener list before the grant shows that no GPS updates were registered while the
     * permission was missing.
     */
    @Test
    @Config(shadows = [LocationPermissionShadow::class])
    fun gpsStartsOnceTheFirstPermissionRequestIsGranted() {
        val location = shadowOf(compose.activity.getSystemService(LocationManager::class.java))
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertTrue(location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
        compose.answerPermissions(allow = true)
        // The permission dialog is an activity of its own: MainActivity resumes as it closes.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // The fix goes to the listener registered after resuming; the tab shows five decimals, so
        // 46.5 becomes 46.50000 and 7.25 becomes 7.25000.
        location.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 46.5; longitude = 7.25 })
        compose.continueTrial()
        compose.onNodeWithTag("nav_tactical_sensors").performClick()
        compose.onNodeWithTag("gps_coordinates_text").assertTextEquals("46.50000, 7.25000")
    }

    @Test
    fun licencePillShowsStatusAndStandInHasNoUpdate() {
        compose.continueTrial()
        // Points the server property at a new stub after launch; launch.stub holds it so that
        // after() stops it.
        launch.useStandIn()
        compose.onNodeWithTag("topbar_license_pill").performClick()
        compose.onNodeWithText(compose.activity.viewModel.licenseManager.getDeviceId(), substring = true).assertExists()
        compose.onNodeWithText("CHECK FOR UPDATES").performClick()
        val vm = compose.activity.viewModel
        // The check has finished when the button reads CHECK FOR UPDATES again and updateInfo has
        // been set.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("CHECK FOR UPDATES")).fetchSemanticsNodes().isNotEmpty() && vm.updateInfo.value != null }
        assertEquals(false, vm.updateInfo.value?.hasUpdate)
    }
}

@RunWith(RobolectricTestRunner::class)
class ExpiredTrialTest {
    /**
     * A trial that expired a day and a minute ago, marked inactive, with the server unreachable.
     */
    @get:Rule(order = 0) val launch = AppLaunchRule(trialDaysLeft = -1)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun lockoutButtonsOpenActivationAndPages() {
        compose.onNodeWithText("trial has expired", substring = true).assertExists()
        // performScrollTo brings buttons below the visible part of the lockout screen into view
        // before clicking.
        compose.onNodeWithText("BUY LICENSE KEY ONLINE").performScrollTo().performClick()
        compose.onNodeWithText("Manage Devices (Customer Portal)").performScrollTo().performClick()
        // Only ACTION_VIEW intents count, one per page button; the lazy sequence drains the queue
        // when count runs.
        val views = generateSequence { shadowOf(compose.activity).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }
        assertEquals(2, views.count())
        compose.onNodeWithText("ENTER LICENSE KEY").performClick()
        compose.onNodeWithText("ACTIVATE LICENSE").assertExists()
    }
}
