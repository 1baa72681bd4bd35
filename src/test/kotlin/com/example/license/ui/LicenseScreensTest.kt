/*
 * Renders each licence screen in a bare ComponentActivity and wires its callbacks to the real
 * LicenseManager from LicenseServerTestBase. Clicks run manager calls inside runBlocking, and the
 * outcome goes back into mutableStateOf values the screen reads. That loop is what lets server
 * refusals and stored licence data reach the rendered text. Plain vars serve only as records for
 * the assertions.
 */
package com.example.license.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.license.LicenseManager
import com.example.license.LicenseServerTestBase
import com.example.license.UpdateInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.LicenseServerStub

@RunWith(RobolectricTestRunner::class)
class LicenseScreensTest : LicenseServerTestBase() {

    /**
     * An empty compose rule launches no activity of its own. show() supplies the host and its
     * content for each test.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    // The manifest names no bare ComponentActivity, so the host activity is built directly.
    private fun show(content: @Composable () -> Unit) {
        // setup() takes the activity through create, start and resume before the content is set,
        // so the compose rule finds a live composition.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
    }

    @Test
    fun handshakeAgainstStandInShowsRefusalAndStays() {
        useStandIn()
        // error is Compose state, so writing it inside the click recomposes the screen with the
        // message. A plain var would leave the old text on screen.
        var error by mutableStateOf<String?>(null)
        show {
            // The trial check runs synchronously on the click. error is set only while a handshake
            // is still required, so a started trial would leave it empty.
            LicenseHandshakeScreen(false, error, manager.getDeviceId(), onConnectAndVerify = {
                val status = runBlocking { manager.checkTrial() }
                if (status.isHandshakeRequired) error = status.message
            }, onOpenActivationDialog = {})
        }
        // performScrollTo() brings the button into view first, because a click on a node outside
        // the viewport fails.
        compose.onNodeWithText("CONNECT & START TRIAL").performScrollTo().performClick()
        compose.onNodeWithText(LicenseServerStub.TRIAL_REFUSED).assertExists()
        // The connect button is still there after the refusal, so the screen does not move on.
        compose.onNodeWithText("CONNECT & START TRIAL").assertExists()
    }

    @Test
    fun activationRefusedByStandInAndBlankKeyNotSent() {
        useStandIn()
        // sent records every key that reaches onActivate, which shows whether the dialog itself
        // filtered the input.
        val sent = mutableListOf<String>()
        var error by mutableStateOf<String?>(null)
        show {
            LicenseActivationDialog(false, error, onDismiss = {}, onActivate = { key ->
                sent += key
                error = runBlocking { manager.activate(key) }.exceptionOrNull()?.message
            }, onOpenProductPage = {}, onOpenPortalPage = {})
        }
        // The key is only whitespace. The dialog must not call onActivate, which leaves sent
        // empty.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithText("ACTIVATE").performClick()
        assertTrue(sent.isEmpty())

        // performTextReplacement replaces the three spaces instead of appending to them, so
        // exactly the typed key is sent.
        compose.onNode(hasSetTextAction()).performTextReplacement("UST-1234-5678-9ABC")
        compose.onNodeWithText("ACTIVATE").performClick()
        assertEquals(listOf("UST-1234-5678-9ABC"), sent)
        compose.onNodeWithText(LicenseServerStub.ACTIVATION_REFUSED).assertIsDisplayed()
    }

    @Test
    fun statusDialogShowsStoredLicenceChecksUpdatesAndConfirmsUnlink() {
        useStandIn()
        storeActivation()
        // These are plain vars read only by the assertions, never by the composition.
        var update: UpdateInfo? = null
        var unlinked = false
        show {
            // Every displayed value comes from the manager at composition time, so the dialog
            // reflects what storeActivation committed.
            LicenseStatusDialog(
                isActivated = manager.isActivated(), tier = manager.getTier(), customerName = manager.getCustomerName(),
                key = manager.getSavedKey(), expiresAt = manager.getExpiresAt(), trialDaysLeft = manager.getCachedTrialDays(),
                deviceId = manager.getDeviceId(), deviceModel = manager.getDeviceModel(), isCheckingUpdate = false,
                onDismiss = {}, onOpenActivation = {}, onUnlinkDevice = { unlinked = true },
                onCheckForUpdates = { update = runBlocking { manager.checkUpdate() } },
                onOpenProductPage = {}, onOpenPortalPage = {}
            )
        }
        // Each stored field, plus the device id and model, must appear as its own text node.
        listOf("PRO", "Ada Field", "UST-AAAA-BBBB-CCCC", "Lifetime", manager.getDeviceId(), manager.getDeviceModel())
            .forEach { compose.onNodeWithText(it).assertExists() }

        // With the server reachable, onCheckForUpdates stores a non-null UpdateInfo that reports
        // no update.
        compose.onNodeWithText("CHECK FOR UPDATES").performScrollTo().performClick()
        assertFalse(update!!.hasUpdate)

        // The first unlink button only opens a confirmation. onUnlinkDevice fires only after
        // UNLINK DEVICE is pressed.
        compose.onNodeWithText("UNLINK THIS DEVICE").performScrollTo().performClick()
        compose.onNodeWithText("Unlink This Device?").assertIsDisplayed()
        assertFalse(unlinked)
        compose.onNodeWithText("UNLINK DEVICE").performClick()
        assertTrue(unlinked)
    }

    @Test
    fun lockoutShowsTamperedTrialAndItsButtonsCallBack() {
        goOffline()
        storeTrial(now + LicenseManager.DAY_MS, lastSeen = now + LicenseManager.DAY_MS)
        // An offline check of a trial whose last seen time lies ahead of the clock gives the
        // tamper message shown on the lockout screen.
        val message = runBlocking { manager.checkTrial() }.message
        val clicks = mutableListOf<String>()
        show {
            // The three callbacks are passed by position, and each one tags clicks with its own
            // label.
            LicenseLockoutScreen(message, manager.getDeviceId(), { clicks += "key" }, { clicks += "buy" }, { clicks += "portal" })
        }
        compose.onNodeWithText(message).assertExists()
        compose.onNodeWithText("ENTER LICENSE KEY").performScrollTo().performClick()
        compose.onNodeWithText("BUY LICENSE KEY ONLINE").performScrollTo().performClick()
        compose.onNodeWithText("Manage Devices (Customer Portal)").performScrollTo().performClick()
        // The recorded order matches the click order, so each button reached its own callback
        // exactly once.
        assertEquals(listOf("key", "buy", "portal"), clicks)
    }
}
