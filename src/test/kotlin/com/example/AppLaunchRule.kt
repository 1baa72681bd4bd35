/*
 * Prepares app state for each Robolectric test before MainActivity is created, and undoes the
 * server setting afterwards. before() first clears two process-wide singletons left by an earlier
 * test. Unless trialDaysLeft is null, it then writes the trial fields into LicenseManager's
 * preferences. Last, it points license.server.url at a LicenseServerStub or at a dead loopback
 * port. after() stops any stub and clears the property, so no test inherits another test's server.
 */
package com.example

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.SurvivalDatabase
import com.example.license.LicenseManager
import org.junit.rules.ExternalResource
import stubs.LicenseServerStub
import java.net.InetAddress
import java.net.ServerSocket

/**
 * Sets the stored licence state and the licence server before MainActivity starts (order it
 * before the compose rule). trialDaysLeft: a trial started earlier and still running, or, when
 * negative, one that has expired; null leaves a fresh install. The server is the stand-in from
 * stubs/ when standIn, else a closed local port (unreachable).
 */
class AppLaunchRule(private val trialDaysLeft: Int? = 3, private val standIn: Boolean = false) : ExternalResource() {
    /**
     * Set only by useStandIn, which a test may also call after launch; after() stops whatever stub
     * is held here.
     */
    var stub: LicenseServerStub? = null

    override fun before() {
        // AndroidViewModelFactory keeps the first test's Application in a static field; each test
        // has a new one, so the view model must not be built with the old one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // So does SurvivalDatabase, with its file in the first test's folder, which is gone by now.
        SurvivalDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        if (trialDaysLeft != null) {
            val now = System.currentTimeMillis()
            // The expiry is one minute short of whole days from now: trialDaysLeft 3 gives now + 3
            // days − 1 min, and -1 gives a day and a minute ago. Zero or less marks the trial
            // inactive, and commit writes synchronously, so the values are there when the activity
            // starts.
            ApplicationProvider.getApplicationContext<Application>()
                .getSharedPreferences(LicenseManager.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(LicenseManager.KEY_TRIAL_INIT, true)
                .putBoolean(LicenseManager.KEY_TRIAL_ACTIVE, trialDaysLeft > 0)
                .putLong(LicenseManager.KEY_TRIAL_EXPIRES, now + trialDaysLeft * LicenseManager.DAY_MS - 60_000)
                .putLong(LicenseManager.KEY_LAST_SEEN, now)
                .commit()
        }
        if (standIn) useStandIn() else goOffline()
    }

    fun useStandIn() {
        stub = LicenseServerStub().start()
        System.setProperty("license.server.url", stub!!.url)
    }

    fun goOffline() {
        // Port 0 lets the system pick a free port, and use closes the socket at once, so nothing
        // listens there and requests fail quickly.
        val closedPort = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty("license.server.url", "http://127.0.0.1:$closedPort/license.php")
    }

    override fun after() {
        stub?.stop()
        System.clearProperty("license.server.url")
    }
}

/** Waits for the trial reminder and continues to the main screen. */
fun AndroidComposeTestRule<*, *>.continueTrial() {
    waitUntil(30_000) { onAllNodes(androidx.compose.ui.test.hasText("CONTINUE TRIAL")).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText("CONTINUE TRIAL").performClick()
    waitForIdle()
}
