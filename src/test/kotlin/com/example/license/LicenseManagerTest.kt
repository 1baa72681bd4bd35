/*
 * Tests LicenseManager against a licence server that is either unreachable or answering through
 * useStandIn(), with preferences seeded directly by the helpers in LicenseServerTestBase. The base
 * class owns the rule that switches the server, one manager built on the application context, and
 * helpers that commit trial or activation records into the preferences file named
 * LicenseManager.PREFS. Each test picks the server mode, stores state, calls the manager, then
 * checks both the result and what the manager kept or erased.
 */
package com.example.license

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import com.example.AppLaunchRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.LicenseServerStub

/** The licence server is a closed local port ("unreachable") until a test calls useStandIn(). */
abstract class LicenseServerTestBase {
    @get:Rule val server = AppLaunchRule(trialDaysLeft = null)
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected val manager = LicenseManager(app)
    private val prefs = app.getSharedPreferences(LicenseManager.PREFS, Context.MODE_PRIVATE)
    /**
     * This is a getter, so every use reads the clock again, and offsets such as now + DAY_MS are
     * measured from that read.
     */
    protected val now get() = System.currentTimeMillis()

    protected fun useStandIn() = server.useStandIn()
    protected fun goOffline() = server.goOffline()

    /**
     * commit() writes synchronously, so the manager's next read already sees the record. A
     * lastSeen later than the clock is how the tamper case is built.
     */
    protected fun storeTrial(expires: Long, lastSeen: Long = now) = prefs.edit()
        .putBoolean(LicenseManager.KEY_TRIAL_INIT, true).putBoolean(LicenseManager.KEY_TRIAL_ACTIVE, true)
        .putLong(LicenseManager.KEY_TRIAL_EXPIRES, expires).putLong(LicenseManager.KEY_LAST_SEEN, lastSeen).commit()

    /**
     * Writes a complete activated licence. Only lastVerify varies, which lets a test age the last
     * successful check.
     */
    protected fun storeActivation(lastVerify: Long = now) = prefs.edit()
        .putBoolean(LicenseManager.KEY_ACTIVATED, true).putString(LicenseManager.KEY_LICENSE_KEY, "UST-AAAA-BBBB-CCCC")
        .putString(LicenseManager.KEY_TIER, "PRO").putString(LicenseManager.KEY_CUSTOMER, "Ada Field")
        .putString(LicenseManager.KEY_EXPIRES_AT, "Lifetime").putLong(LicenseManager.KEY_LAST_VERIFY, lastVerify).commit()
}

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest : LicenseServerTestBase() {

    @Test
    fun standInRefusesTrialActivationVerifyAndUpdate() = runBlocking {
        useStandIn()
        val fresh = manager.checkTrial()
        assertTrue(fresh.isHandshakeRequired)
        assertEquals(LicenseServerStub.TRIAL_REFUSED, fresh.message)
        assertFalse(manager.isTrialInitialized())

        // Once the server refuses, a trial with a day still left is neither active nor waiting for
        // a handshake, and the cached flag is cleared as well.
        storeTrial(now + LicenseManager.DAY_MS)
        val refused = manager.checkTrial()
        assertFalse(refused.isTrialActive || refused.isHandshakeRequired)
        assertFalse(manager.getCachedTrialActive())

        assertEquals(LicenseServerStub.ACTIVATION_REFUSED, manager.activate("UST-1234-5678-9ABC").exceptionOrNull()?.message)
        assertFalse(manager.isActivated())

        // Here the result is non-null, but it is null when offline, so null means the server was
        // out of reach.
        val update = manager.checkUpdate()!!
        assertEquals(LicenseConfig.APP_VERSION, update.currentVersion)
        assertFalse(update.hasUpdate)

        storeActivation()
        val verify = manager.verify()
        // An UNBOUND verify erases the stored activation and its key, as well as reporting
        // failure.
        assertEquals(VerifyResult(false, VerificationStatus.UNBOUND, LicenseServerStub.VERIFY_REFUSED), verify)
        assertFalse(manager.isActivated())
        assertNull(manager.getSavedKey())
    }

    @Test
    fun offlineTrialIsJudgedFromStoredState() = runBlocking {
        goOffline()
        assertTrue(manager.checkTrial().isHandshakeRequired)

        // 5 * DAY_MS / 2 leaves two and a half days, which is reported as 3, so the part day
        // counts as a whole one.
        storeTrial(now + 5 * LicenseManager.DAY_MS / 2)
        val active = manager.checkTrial()
        assertTrue(active.isTrialActive)
        assertEquals(3, active.trialDaysLeft)

        // The trial expired one second ago. It is inactive but neither tampered nor waiting for a
        // handshake, so expiry is kept apart from a missing trial.
        storeTrial(now - 1000)
        val expired = manager.checkTrial()
        assertFalse(expired.isTrialActive || expired.isClockTampered || expired.isHandshakeRequired)

        // The last seen time lies a day past the clock. That marks the clock as tampered even
        // though expiry is still two days off.
        storeTrial(now + 2 * LicenseManager.DAY_MS, lastSeen = now + LicenseManager.DAY_MS)
        val tampered = manager.checkTrial()
        assertTrue(tampered.isClockTampered)
        assertFalse(tampered.isTrialActive)
    }

    @Test
    fun offlineActivationVerifyDeactivateAndUpdate() = runBlocking {
        goOffline()
        assertTrue(manager.activate("UST-1234-5678-9ABC").exceptionOrNull()!!.message!!.contains("Cannot reach"))
        assertNull(manager.checkUpdate())

        // One day since the last verify stays within offline grace and keeps the licence. Eight
        // days gives ERROR.
        storeActivation(lastVerify = now - LicenseManager.DAY_MS)
        assertEquals(VerificationStatus.OFFLINE_GRACE, manager.verify().status)
        assertTrue(manager.isActivated())

        storeActivation(lastVerify = now - 8 * LicenseManager.DAY_MS)
        assertEquals(VerificationStatus.ERROR, manager.verify().status)

        manager.deactivate()
        assertFalse(manager.isActivated())
        assertNull(manager.getSavedKey())
    }
}
