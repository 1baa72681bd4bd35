/*
 * Launches MainActivity with location allowed and GPS on, continues the trial, and drives the
 * First Aid tab end to end. It covers search and category chips, topic cards with bookmarks and
 * text-to-speech, the triage wizard, SOAP note copy and share, the tourniquet timer against a
 * moved clock, the dispatch sheet's intents and the LZ strobe overlay. The rule order matters:
 * permission and GPS setup first, then AppLaunchRule, then the compose rule that starts the
 * activity. Shared helpers simulate one location, capture started intents and read the clipboard.
 */
package com.example.ui.screens

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.AppLaunchRule
import com.example.MainActivity
import com.example.continueTrial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

// A tall screen keeps all 18 cards composed; the width stays at Robolectric's default, as wider
// windows stall text fields in dialogs (robolectric/robolectric#8460). The screen and
// TourniquetRecord read the wall clock through Robolectric's clock, which the tourniquet test moves.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2600dp", instrumentedPackages = ["com.example.ui.screens.FirstAidScreenKt", "com.example.manual.TourniquetRecord"])
class FirstAidScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This getter fetches the shadow of the current LocationManager on every use.
     */
    private val location get() = shadowOf(app.getSystemService(LocationManager::class.java))

    // GPS is on and allowed before the app starts; the app starts behind a trial begun earlier,
    // with the licence server unreachable.
    @get:Rule(order = 0)
    val gpsOn = object : ExternalResource() {
        // Order 0 runs this before AppLaunchRule and before the activity exists, so the app starts
        // with permission already granted and GPS on.
        override fun before() {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        }
    }

    @get:Rule(order = 1)
    val launch = AppLaunchRule()

    /**
     * Order 2 makes this the innermost rule, so the activity is launched only after the other two
     * rules have prepared the device.
     */
    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The app opens behind the trial, so continueTrial() has to run before the navigation tab can
     * be clicked.
     */
    private fun openFirstAid() {
        rule.continueTrial()
        rule.onNodeWithTag("nav_first_aid").performClick()
    }

    /**
     * The same location as in the location manager test, so its formatted text can be asserted
     * below. waitForIdle() lets the update reach the screen.
     */
    private fun gpsFix() {
        location.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 46.5
            longitude = 7.25
            altitude = 1830.0
            accuracy = 6f
        })
        rule.waitForIdle()
    }

    // The intent the action starts, after any started earlier (such as the permission request)
    private fun started(action: () -> Unit): Intent {
        // Each read pops one recorded intent, so the empty loop discards everything started so
        // far.
        while (shadowOf(app).nextStartedActivity != null) Unit
        action()
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Every topic card has one Read aloud button, so counting those buttons counts the visible
     * topics.
     */
    private fun SemanticsNodeInteractionsProvider.topicCount(n: Int) =
        onAllNodesWithContentDescription("Read aloud").assertCountEquals(n)

    /**
     * The first item of the primary clip. The !! calls fail the test if nothing was copied.
     */
    private fun clipboardText() =
        app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun searchAndChipsNarrowTheManual() {
        openFirstAid()
        rule.topicCount(18)
        // "chest seal" is only in the chest wound's steps
        rule.onNodeWithTag("first_aid_search").performTextInput("chest seal")
        rule.topicCount(1)
        rule.onNodeWithText("Sucking Chest Wound & Tension Pneumothorax").assertExists()
        // Case does not matter, and the chip narrows the matches further
        rule.onNodeWithTag("first_aid_search").performTextReplacement("HYPOTHERMIA")
        // Matching ignores case. The LIFE THREATS chip cuts 6 matches to 4, clearing the search
        // leaves 10 under that chip, another chip gives 4, and All (18) restores every topic.
        rule.topicCount(6)
        rule.onNodeWithText("🚨 LIFE THREATS").performClick()
        rule.topicCount(4)
        rule.onNodeWithContentDescription("Clear").performClick()
        rule.topicCount(10)
        // performScrollTo() comes first because the chip may sit outside the visible part of its
        // row.
        rule.onNodeWithText("Trauma & Envenomation").performScrollTo().performClick()
        rule.topicCount(4)
        rule.onNodeWithText("All (18)").performScrollTo().performClick()
        rule.topicCount(18)
    }

    @Test
    fun topicCardExpandsBookmarksAndReadsAloud() {
        openFirstAid()
        // Expanding the card shows its steps, its warning and its aftercare line.
        rule.onNodeWithText("Severe Bleeding & Tourniquet Application").performClick()
        rule.onNodeWithText("Lock the rod firmly in the clip and secure the time strap.").assertExists()
        rule.onNodeWithText("Do NOT apply tourniquets around neck or direct over knees/elbows.").assertExists()
        rule.onNodeWithText("Keep the wounded limb elevated slightly above the heart level after tourniquet is secured.").assertExists()

        rule.onAllNodesWithContentDescription("Bookmark")[0].performClick()
        rule.onAllNodesWithContentDescription("Remove bookmark").assertCountEquals(1)

        // Stopped before the engine is ready: nothing is spoken
        rule.onAllNodesWithContentDescription("Read aloud")[0].performClick()
        // The Read aloud click created this engine, so the shadow's last instance is the one the
        // screen uses.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        rule.onNodeWithContentDescription("Stop reading").performClick()
        // The init callback arrives only after Stop. runOnIdle delivers it on the main thread, and
        // the engine must stay stopped with nothing spoken.
        rule.runOnIdle { shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS) }
        assertTrue(shadowOf(tts).isStopped)
        assertNull(shadowOf(tts).lastSpokenText)
        // Read again: the topic is spoken, and the finished utterance clears the stop button
        rule.onAllNodesWithContentDescription("Read aloud")[0].performClick()
        // The spoken text starts with the topic title on its own line.
        assertTrue(shadowOf(tts).lastSpokenText.startsWith("Severe Bleeding & Tourniquet Application\n"))
        rule.onAllNodesWithContentDescription("Stop reading").assertCountEquals(0)
    }

    @Test
    fun startTriageWizardGivesEachCategoryAndResetsForNextCasualty() {
        openFirstAid()
        rule.onNodeWithText("⚖️ START TRIAGE").performClick()
        // Answers the questions in order, checks the category shown, then resets. The first
        // question must come back for the next casualty.
        fun triage(vararg answers: String, expected: String) {
            answers.forEach { rule.onNodeWithText(it).performClick() }
            rule.onNodeWithText(expected).assertExists()
            rule.onNodeWithText("TRIAGE NEXT CASUALTY").performClick()
            rule.onNodeWithText("Can the casualty walk?").assertExists()
        }
        triage("YES (WALKING)", expected = "GREEN - MINOR")
        triage("NO (CANNOT WALK)", "NO BREATHING AFTER AIRWAY ATTEMPT", expected = "BLACK - EXPECTANT")
        triage("NO (CANNOT WALK)", "YES - ONLY AFTER OPENING AIRWAY", expected = "RED - IMMEDIATE")
        triage("NO (CANNOT WALK)", "YES - BREATHING SPONTANEOUSLY", "> 30 / MIN (RAPID)", expected = "RED - IMMEDIATE")
        triage("NO (CANNOT WALK)", "YES - BREATHING SPONTANEOUSLY", "<= 30 / MIN (NORMAL)",
            "NO RADIAL PULSE OR CANNOT FOLLOW COMMANDS", expected = "RED - IMMEDIATE")
        triage("NO (CANNOT WALK)", "YES - BREATHING SPONTANEOUSLY", "<= 30 / MIN (NORMAL)",
            "RADIAL PULSE PRESENT & OBEYS COMMANDS", expected = "YELLOW - DELAYED")
        // DONE closes the wizard instead of starting another casualty.
        rule.onNodeWithText("YES (WALKING)").performClick()
        rule.onNodeWithText("DONE").performClick()
        rule.onNodeWithText("Can the casualty walk?").assertDoesNotExist()
    }

    @Test
    fun soapNoteIsCopiedAndShared() {
        openFirstAid()
        // The location is set before the note opens, so the note can include it.
        gpsFix()
        rule.onNodeWithText("📋 SOAP NOTE").performClick()
        rule.onNodeWithText("Chief complaint").performTextReplacement("Snake bite, left ankle")
        // The lazy list holding the evacuation options is found by its scroll action and its
        // Priority 1 item, then scrolled until the Priority 3 item is composed.
        rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("URGENT MEDEVAC (Priority 1 Red)")))
            .performScrollToNode(hasText("ROUTINE EVAC (Priority 3 Green)"))
        rule.onNodeWithText("ROUTINE EVAC (Priority 3 Green)").performClick()
        rule.onNodeWithText("COPY FOR PARAMEDICS").performClick()
        val handover = clipboardText()
        assertTrue(handover.contains("• Chief Complaint: Snake bite, left ankle"))
        assertTrue(handover.contains("EVACUATION PRIORITY: ROUTINE EVAC (Priority 3 Green)"))
        // The location prints with five decimals and whole-metre elevation.
        assertTrue(handover.contains("LOCATION: GPS: 46.50000, 7.25000 (Elev: 1830m)"))

        // Sharing goes through a chooser. Its EXTRA_INTENT is the SEND intent, which carries
        // exactly the copied text.
        val chooser = started { rule.onNodeWithTag("soap_share_button").performClick() }
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(handover, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun tourniquetTimerFollowsTheClockUntilRemovedAndReset() {
        openFirstAid()
        rule.onNodeWithText("APPLY NEW").performClick()
        rule.onNodeWithText("Left Leg").performClick()
        rule.onNodeWithText("Clinical Notes").performTextInput("Junctional bleed")
        rule.onNodeWithText("RECORD APPLICATION").performClick()
        rule.onNodeWithText("LL • Left Leg").assertExists()
        // The windlass line shows 2.5 turns, a value never entered here, followed by the typed
        // note.
        rule.onNodeWithText("Windlass: 2.5 turns  •  Junctional bleed").assertExists()
        rule.onNodeWithText("Elapsed: 0 min  •  SAFE (<2h)").assertExists()

        // ShadowSystemClock moves the wall clock the record reads. mainClock.advanceTimeBy gives
        // the screen a second to redraw. 125 minutes falls in the 2 to 4 hour band, and a further
        // 120 reaches 245, past 4 hours.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(125))
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("Elapsed: 125 min  •  MODERATE RISK (2-4h)").assertExists()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(120))
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("Elapsed: 245 min  •  CRITICAL NECROSIS (>4h)").assertExists()

        rule.onNodeWithText("Mark Removed by Medical Team").performClick()
        rule.onNodeWithText("✓ REMOVED BY MEDICAL TEAM").assertExists()
        // RESET clears the removed record from the list.
        rule.onNodeWithText("RESET").performClick()
        rule.onNodeWithText("LL • Left Leg").assertDoesNotExist()
    }

    @Test
    fun dispatchSheetDialsCopiesTheScriptAndSendsTheSms() {
        openFirstAid()
        gpsFix()
        rule.onNodeWithText("112/911").performClick()
        // Both 112 contacts are listed
        rule.onAllNodesWithText("DIAL 112").assertCountEquals(2)
        val dial = started { rule.onNodeWithText("DIAL 911").performClick() }
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:911", dial.dataString)

        rule.onNodeWithText("COPY SCRIPT").performClick()
        // The script and the SMS both start with the same position line, built from the location
        // set above.
        val position = "SOS! EMERGENCY - NEED RESCUE. LAT 46.50000, LON 7.25000 | ALT 1830m"
        assertTrue(clipboardText().startsWith(position))
        val sms = started { rule.onNodeWithText("SMS DISPATCH").performClick() }
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertTrue(sms.getStringExtra("sms_body")!!.startsWith(position))
    }

    @Test
    fun lzStrobeStartsAndCloses() {
        openFirstAid()
        rule.onNodeWithText("🚁 LZ STROBE").performClick()
        rule.onNodeWithText("ACTIVATE MEDEVAC LZ SCREEN STROBE").performClick()
        // Tapping the full-screen strobe overlay closes it.
        rule.onNodeWithTag("lz_strobe_overlay").assertExists().performClick()
        rule.onNodeWithTag("lz_strobe_overlay").assertDoesNotExist()
    }
}
