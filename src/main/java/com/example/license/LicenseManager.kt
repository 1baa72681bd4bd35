/*
 * Keeps this device's licence and trial state in SharedPreferences and refreshes it by POSTing one
 * JSON request per action through the private post helper. checkTrial, activate, verify,
 * deactivate and checkUpdate each send one action and translate the answer. Successful activation
 * and verification go through saveActivation, while refusals and deactivation go through
 * clearActivation, so both helpers must cover the same keys. Trial answers are cached together
 * with the last wall-clock time seen. This lets judgeStoredTrial decide offline and catch a clock
 * moved backwards. The plain getters only read what these calls last stored and fall back to
 * defaults otherwise.
 */
package com.example.license

import android.app.Application
import android.content.Context
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.math.ceil

/**
 * Licence and trial state of this device. The getters read SharedPreferences and are safe on the
 * main thread; the suspend calls talk to the licence server on Dispatchers.IO and never throw.
 *
 * Protocol: every call POSTs one JSON object to the server URL with `action` ("trial",
 * "activate", "verify", "deactivate" or "check_update"), `app_slug`, `app_version`, `device_id`,
 * `device_model` and, where a key is involved, `license_key`. The answer is a JSON object with
 * `success` and `message`, plus: trial → `trial_active`, `days_left`, `trial_expires` (epoch ms);
 * activate / verify → `status`, `tier`, `customer_name`, `expires_at`; check_update → `app_name`,
 * `latest_version`, `min_requirements`, `download_url`, `file_size`, `features`.
 * The JVM system property `license.server.url`, when set, replaces LicenseConfig.SERVER_URL.
 */
class LicenseManager(context: Application) {

    /**
     * One private preferences file holds both the trial keys and the activation keys named in the
     * companion object.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The first call stores a random UUID and every later call returns it, so the device_id sent
     * with each request stays the same for as long as the preferences survive.
     */
    fun getDeviceId(): String {
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    fun getDeviceModel(): String = "${Build.MANUFACTURER} ${Build.MODEL}"
    fun isActivated(): Boolean = prefs.getBoolean(KEY_ACTIVATED, false)
    fun isTrialInitialized(): Boolean = prefs.getBoolean(KEY_TRIAL_INIT, false)
    /**
     * These defaults (FREE, empty name, Lifetime and the zeros below) are what a device with
     * nothing saved reports. saveActivation also falls back to them when the server leaves a field
     * out.
     */
    fun getTier(): String = prefs.getString(KEY_TIER, null) ?: "FREE"
    fun getCustomerName(): String = prefs.getString(KEY_CUSTOMER, null) ?: ""
    fun getSavedKey(): String? = prefs.getString(KEY_LICENSE_KEY, null)
    fun getExpiresAt(): String = prefs.getString(KEY_EXPIRES_AT, null) ?: "Lifetime"
    /**
     * Stays 0 until the first successful trial answer; judgeStoredTrial measures the time left
     * against it.
     */
    fun getTrialExpiresEpoch(): Long = prefs.getLong(KEY_TRIAL_EXPIRES, 0L)
    fun getCachedTrialDays(): Int = prefs.getInt(KEY_TRIAL_DAYS, 0)
    fun getCachedTrialActive(): Boolean = prefs.getBoolean(KEY_TRIAL_ACTIVE, false)

    /** The handshake: starts or reads this device's trial; offline, a started trial is judged from what was stored. */
    suspend fun checkTrial(): TrialStatus = withContext(Dispatchers.IO) {
        // Taken before the request, so the fallback expiry and the last-seen stamp both use the
        // same instant.
        val now = System.currentTimeMillis()
        val answer = post("trial")
        // The cases are tried in order: unreachable before any trial was stored asks for the
        // handshake; unreachable afterwards falls back to the stored expiry; then a refusal; then
        // a successful answer, which is cached.
        when {
            answer == null && !isTrialInitialized() -> TrialStatus(
                false, 0, "Cannot reach the license server. Connect to the internet to start your free trial.",
                isHandshakeRequired = true
            )
            answer == null -> judgeStoredTrial(now)
            !answer.optBoolean("success") -> {
                // A refusal after a trial was started zeroes the cached days and the active flag,
                // so a later offline check also reports the trial expired. Before the first trial
                // nothing is written and the handshake stays required.
                if (isTrialInitialized()) prefs.edit().putBoolean(KEY_TRIAL_ACTIVE, false).putInt(KEY_TRIAL_DAYS, 0).apply()
                TrialStatus(false, 0, answer.optString("message", "Trial refused."), isHandshakeRequired = !isTrialInitialized())
            }
            else -> {
                // optBoolean and optInt read a missing field as false and 0, so an answer without
                // trial_active counts as an inactive trial.
                val active = answer.optBoolean("trial_active")
                val days = answer.optInt("days_left")
                // Without trial_expires the expiry becomes now plus days_left whole days; for
                // example, 3 days stores now + 259,200,000 ms. last_seen only ever moves forward,
                // so a later offline check can spot a clock set back before this moment.
                prefs.edit()
                    .putBoolean(KEY_TRIAL_INIT, true)
                    .putLong(KEY_TRIAL_EXPIRES, answer.optLong("trial_expires", now + days * DAY_MS))
                    .putInt(KEY_TRIAL_DAYS, days)
                    .putBoolean(KEY_TRIAL_ACTIVE, active)
                    .putLong(KEY_LAST_SEEN, maxOf(now, prefs.getLong(KEY_LAST_SEEN, 0L)))
                    .apply()
                // The day count is forced to 0 whenever the trial is reported inactive, whatever
                // days_left held.
                TrialStatus(active, if (active) days else 0, answer.optString("message"))
            }
        }
    }

    // A clock before the last time seen means it was set back; otherwise the stored expiry rules.
    private fun judgeStoredTrial(now: Long): TrialStatus {
        // This is 0 when nothing was stored yet, so the rollback test cannot trigger on a fresh
        // install.
        val lastSeen = prefs.getLong(KEY_LAST_SEEN, 0L)
        // Up to ten minutes of backward drift is tolerated. With lastSeen at 1,000,000,000, a
        // clock at 999,500,000 passes, while one at 999,300,000 is reported as tampered and the
        // stamp is left untouched.
        if (now < lastSeen - CLOCK_TOLERANCE_MS) {
            return TrialStatus(false, 0, "Clock rollback detected. Please restore correct system time.", isClockTampered = true)
        }
        // Only a clock that passed the check may advance the stamp, and maxOf keeps it from moving
        // back within the tolerance.
        prefs.edit().putLong(KEY_LAST_SEEN, maxOf(now, lastSeen)).apply()
        val remaining = getTrialExpiresEpoch() - now
        // Both the cached active flag and a future expiry are required, so a stored expiry of 0
        // always fails. Part days round up: 36 hours left (129,600,000 ms) gives ceil(1.5) = 2
        // days.
        return if (getCachedTrialActive() && remaining > 0) {
            TrialStatus(true, ceil(remaining / DAY_MS.toDouble()).toInt(), "Offline: trial checked against the stored expiry.")
        } else {
            TrialStatus(false, 0, "Your free trial has expired.")
        }
    }

    /** Success saves tier, customer, key and expiry; failure carries the server's message. */
    suspend fun activate(key: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Nothing is stored unless the server both answers and reports success.
        val answer = post("activate", key)
            ?: return@withContext Result.failure(Exception("Cannot reach the license server. Check your connection and try again."))
        if (!answer.optBoolean("success")) {
            return@withContext Result.failure(Exception(answer.optString("message", "Activation failed.")))
        }
        saveActivation(key, answer)
        Result.success(Unit)
    }

    /** A refusal clears the saved activation; offline, OFFLINE_GRACE inside the grace window, ERROR after it. */
    suspend fun verify(): VerifyResult = withContext(Dispatchers.IO) {
        // This may be null when nothing was activated; the request then goes out without
        // license_key, and the answer can never reach saveActivation.
        val key = getSavedKey()
        val answer = post("verify", key)
        if (answer == null) {
            // The grace window counts from the last successful save, not from this call: a verify
            // six days ago gives OFFLINE_GRACE, eight days gives ERROR. With no stored time the
            // difference is the whole clock, so the result is ERROR. Neither offline result
            // changes stored state.
            return@withContext if (System.currentTimeMillis() - prefs.getLong(KEY_LAST_VERIFY, 0L) < OFFLINE_GRACE_MS) {
                VerifyResult(false, VerificationStatus.OFFLINE_GRACE, "Offline: license kept during the grace period.")
            } else {
                VerifyResult(false, VerificationStatus.ERROR, "Cannot reach the license server and the offline grace period has ended.")
            }
        }
        // The server's status is upper-cased and matched by enum name, so "active" maps to ACTIVE.
        // An unknown or missing status is derived from success instead: true gives ACTIVE, false
        // gives REVOKED.
        val status = VerificationStatus.entries.firstOrNull { it.name == answer.optString("status").uppercase() }
            ?: if (answer.optBoolean("success")) VerificationStatus.ACTIVE else VerificationStatus.REVOKED
        val message = answer.optString("message", status.name)
        // Only this combination keeps the licence and refreshes the saved fields and the grace
        // timestamp. Any other answer, including success with a status other than ACTIVE, clears
        // the activation.
        if (answer.optBoolean("success") && status == VerificationStatus.ACTIVE && key != null) {
            saveActivation(key, answer)
            VerifyResult(true, status, message)
        } else {
            clearActivation()
            VerifyResult(false, status, message)
        }
    }

    /** Unbinds this device; the local activation is cleared even when the server is unreachable. */
    suspend fun deactivate() = withContext(Dispatchers.IO) {
        // The answer, and even its absence, is ignored; the device is unbound locally in every
        // case.
        post("deactivate", getSavedKey())
        clearActivation()
    }

    /** Null when the server can't be reached or refuses. */
    suspend fun checkUpdate(): UpdateInfo? = withContext(Dispatchers.IO) {
        // A server that answers without success is treated the same as one that can't be reached.
        val answer = post("check_update")?.takeIf { it.optBoolean("success") } ?: return@withContext null
        // A missing latest_version defaults to the installed version, which compares equal and so
        // reports no update.
        val latest = answer.optString("latest_version", LicenseConfig.APP_VERSION)
        UpdateInfo(
            appName = answer.optString("app_name", LicenseConfig.APP_NAME),
            latestVersion = latest,
            currentVersion = LicenseConfig.APP_VERSION,
            minRequirements = answer.optString("min_requirements"),
            downloadUrl = answer.optString("download_url"),
            fileSize = answer.optString("file_size"),
            features = answer.optString("features"),
            hasUpdate = compareVersions(latest, LicenseConfig.APP_VERSION) > 0
        )
    }

    /**
     * Compares dotted versions part by part as numbers, padding the shorter one with zeros and
     * reading non-numeric parts as 0. For example, 1.10 against 1.9 compares 10 with 9 and is
     * positive, while 2.0 against 2 gives 0.
     */
    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    /**
     * Fields the server omits keep their stored value or the getter's default. The verify time
     * always moves to now, which restarts the offline grace window.
     */
    private fun saveActivation(key: String, answer: JSONObject) {
        prefs.edit()
            .putBoolean(KEY_ACTIVATED, true)
            .putString(KEY_LICENSE_KEY, key)
            .putString(KEY_TIER, answer.optString("tier", getTier()))
            .putString(KEY_CUSTOMER, answer.optString("customer_name", getCustomerName()))
            .putString(KEY_EXPIRES_AT, answer.optString("expires_at", getExpiresAt()))
            .putLong(KEY_LAST_VERIFY, System.currentTimeMillis())
            .apply()
    }

    /**
     * Removes exactly the keys saveActivation writes, so the getters return their defaults
     * afterwards. Trial keys and the device id are left untouched.
     */
    private fun clearActivation() {
        prefs.edit()
            .remove(KEY_ACTIVATED).remove(KEY_LICENSE_KEY).remove(KEY_TIER)
            .remove(KEY_CUSTOMER).remove(KEY_EXPIRES_AT).remove(KEY_LAST_VERIFY)
            .apply()
    }

    // Null when the server can't be reached or its answer is not JSON.
    private fun post(action: String, key: String? = null): JSONObject? = try {
        // Every request carries the same identifying fields; license_key is added only when a key
        // is given.
        val body = JSONObject()
            .put("action", action)
            .put("app_slug", LicenseConfig.APP_SLUG)
            .put("app_version", LicenseConfig.APP_VERSION)
            .put("device_id", getDeviceId())
            .put("device_model", getDeviceModel())
        if (key != null) body.put("license_key", key)
        // The system property is read on every call, so setting it redirects later requests
        // without a new instance.
        val conn = URL(System.getProperty("license.server.url") ?: LicenseConfig.SERVER_URL).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            // Answers of 400 and above are read from the error stream, so a JSON refusal body can
            // still reach the caller instead of being dropped.
            val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
            // A body that is not a JSON object throws here, and the catch below turns it into
            // null, just like a network failure.
            JSONObject(stream.bufferedReader().use { it.readText() })
        } finally {
            // Runs on both success and failure, so the connection is always released.
            conn.disconnect()
        }
    } catch (e: Exception) {
        // Every exception ends here, including timeouts and parse errors, which is what lets the
        // suspend callers promise never to throw.
        null
    }

    internal companion object {
        const val PREFS = "license_prefs"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_ACTIVATED = "activated"
        const val KEY_LICENSE_KEY = "license_key"
        const val KEY_TIER = "tier"
        const val KEY_CUSTOMER = "customer_name"
        const val KEY_EXPIRES_AT = "expires_at"
        const val KEY_LAST_VERIFY = "last_successful_verify"
        const val KEY_TRIAL_INIT = "trial_initialized"
        const val KEY_TRIAL_EXPIRES = "trial_expires_epoch"
        const val KEY_TRIAL_DAYS = "cached_trial_days"
        const val KEY_TRIAL_ACTIVE = "cached_trial_active"
        const val KEY_LAST_SEEN = "last_seen_time"
        /**
         * One day is 86,400,000 ms, which makes the grace window 604,800,000 ms; the clock
         * tolerance is 600,000 ms.
         */
        const val DAY_MS = 24L * 60 * 60 * 1000
        const val OFFLINE_GRACE_MS = 7 * DAY_MS
        const val CLOCK_TOLERANCE_MS = 10L * 60 * 1000
        /**
         * Applied separately to connecting and to reading, so one request may wait up to twice
         * this before failing.
         */
        const val TIMEOUT_MS = 10_000
    }
}
