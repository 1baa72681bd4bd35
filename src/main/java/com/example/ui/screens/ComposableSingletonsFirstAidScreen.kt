/*
 * Holds fixed pieces of first aid screen UI as composable lambdas: icons, button labels, search
 * field decorations, and the answer labels for a START triage questionnaire. Each value is created
 * once when the object initializes, so every caller that passes one gets the same lambda instance,
 * not a new one per composition. The receiver type decides where a piece fits: RowScope ones are
 * written for Row-based slots such as button content, LazyItemScope for lazy list items, and plain
 * ones for icon or text slots. The only state read is the manual's topic list, through
 * allTopicsCount.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.manual.FirstAidManualData
import com.example.ui.theme.emergencyDistressRed
import com.example.ui.theme.fieldMedicGreen
import com.example.ui.theme.tacticalCyan

// Shared static composable content used by the first aid screen
object ComposableSingletonsFirstAidScreen {
    /**
     * The icon has no content description, so screen readers skip it and only the number text is
     * announced.
     */
    val phoneCallLabel: @Composable RowScope.() -> Unit =
        {
            Icon(
                imageVector = Icons.Default.PhoneInTalk,
                contentDescription = null,
                modifier = Modifier.size(15.dp)
            )
            Spacer(Modifier.width(4.dp))
            Text("112/911", fontSize = 12.sp, fontWeight = FontWeight.Black)
        }

    /**
     * The text colour is fixed here, so it stays the same whatever colours the enclosing button or
     * chip passes down.
     */
    val startTriageLabel: @Composable RowScope.() -> Unit =
        { Text("⚖️ START TRIAGE", color = fieldMedicGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

    val soapNoteLabel: @Composable RowScope.() -> Unit =
        { Text("📋 SOAP NOTE", color = tacticalCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

    val lzStrobeLabel: @Composable RowScope.() -> Unit =
        { Text("🚁 LZ STROBE", color = emergencyDistressRed, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

    /**
     * The hint text is only visual and is not tied to how the search actually matches topics.
     */
    val searchPlaceholder: @Composable () -> Unit =
        { Text("Search tourniquet, CPR, chest seal, venom, frostbite...", fontSize = 12.sp) }

    val searchIcon: @Composable () -> Unit =
        { Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp)) }

    /**
     * Unlike the search icon, this one carries a description because it stands alone as a tap
     * target, with no text beside it for screen readers to read out.
     */
    val clearIcon: @Composable () -> Unit =
        { Icon(Icons.Default.Clear, contentDescription = "Clear", modifier = Modifier.size(16.dp)) }

    val lifeThreatsHeader: @Composable () -> Unit =
        { Text("🚨 LIFE THREATS", fontSize = 10.sp, fontWeight = FontWeight.Bold) }

    /**
     * The count is read each time the lambda composes, not when the object is created. For
     * example, a list of 12 topics renders "All (12)". The list is not observable state, so later
     * changes show only when the caller recomposes.
     */
    val allTopicsCount: @Composable () -> Unit =
        { Text("All (${FirstAidManualData.topics.size})", fontSize = 10.sp) }

    /**
     * The LazyItemScope receiver makes this usable directly as a lazy list item, where it adds
     * 32dp of empty space, for example after the last entry.
     */
    val itemSpacer: @Composable LazyItemScope.() -> Unit =
        { Spacer(Modifier.height(32.dp)) }

    /**
     * The red tint is set on the icon itself, so it overrides the content colour the surrounding
     * button would otherwise apply.
     */
    val closeIconRed: @Composable () -> Unit =
        { Icon(imageVector = Icons.Default.Close, contentDescription = null, modifier = Modifier.size(14.dp), tint = emergencyDistressRed) }

    val resetLabel: @Composable RowScope.() -> Unit =
        { Text("RESET", fontSize = 11.sp, fontWeight = FontWeight.Bold) }

    /**
     * Icon, 4dp spacer and text rely on the RowScope receiver to be laid out side by side. Outside
     * a Row they would stack.
     */
    val applyNewButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(imageVector = Icons.Default.Add, contentDescription = null, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(4.dp))
            Text("APPLY NEW", fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }

    /**
     * The outline colour comes from MaterialTheme at composition, so it follows the active colour
     * scheme, unlike the fixed theme colours used by the other labels.
     */
    val removedByMedicalLabel: @Composable RowScope.() -> Unit =
        { Text("Mark Removed by Medical Team", color = MaterialTheme.colorScheme.outline, fontSize = 10.sp) }

    /**
     * This close icon has a "Close" description, while closeIconWhiteSmall and
     * closeIconWhiteMedium have none, so only this one is announced by accessibility services.
     */
    val closeIconWhite: @Composable () -> Unit =
        { Icon(imageVector = Icons.Default.Close, contentDescription = "Close", modifier = Modifier.size(18.dp), tint = Color.White) }

    /**
     * The black icon tint and black text are set together so both parts of the button read as one.
     */
    val copyScriptButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(imageVector = Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(12.dp), tint = Color.Black)
            Spacer(Modifier.width(4.dp))
            Text("COPY SCRIPT", color = Color.Black, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }

    val smsDispatchButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(imageVector = Icons.Default.Send, contentDescription = null, modifier = Modifier.size(12.dp))
            Spacer(Modifier.width(4.dp))
            Text("SMS DISPATCH", fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }

    /**
     * The label uses FontWeight.Black and the widest spacer in the file, 6dp, beside a 16dp icon.
     */
    val activateStrobeButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(imageVector = Icons.Default.FlashOn, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.Black)
            Spacer(Modifier.width(6.dp))
            Text("ACTIVATE MEDEVAC LZ SCREEN STROBE", color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Black)
        }

    /**
     * It draws the same icon as closeIconWhiteMedium: same size, same tint, no description.
     * Editing one does not change the other.
     */
    val closeIconWhiteSmall: @Composable () -> Unit =
        { Icon(imageVector = Icons.Default.Close, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White) }

    /**
     * The walking question is the first of the triage answer labels in this object. The labels
     * that follow cover breathing, airway, respiration rate and pulse with command response.
     */
    val yesWalkingLabel: @Composable RowScope.() -> Unit =
        { Text("YES (WALKING)", fontSize = 11.sp, fontWeight = FontWeight.Bold) }

    val noCannotWalkLabel: @Composable RowScope.() -> Unit =
        { Text("NO (CANNOT WALK)", fontSize = 11.sp, fontWeight = FontWeight.Bold) }

    val yesBreathingLabel: @Composable RowScope.() -> Unit =
        { Text("YES - BREATHING SPONTANEOUSLY", fontSize = 11.sp, fontWeight = FontWeight.Bold) }

    /**
     * The black text colour is set here, while "YES - BREATHING SPONTANEOUSLY" and "NO BREATHING
     * AFTER AIRWAY ATTEMPT" inherit the button's content colour.
     */
    val yesAirwayLabel: @Composable RowScope.() -> Unit =
        { Text("YES - ONLY AFTER OPENING AIRWAY", color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

    val noBreathingLabel: @Composable RowScope.() -> Unit =
        { Text("NO BREATHING AFTER AIRWAY ATTEMPT", fontSize = 11.sp, fontWeight = FontWeight.Bold) }

    /**
     * The label shows the number 30, the same one used by normalRespirationLabel. Changing this
     * text does not affect any triage decision, which is made elsewhere.
     */
    val rapidRespirationLabel: @Composable RowScope.() -> Unit =
        { Text("> 30 / MIN (RAPID)", fontSize = 11.sp, fontWeight = FontWeight.Bold) }

    val normalRespirationLabel: @Composable RowScope.() -> Unit =
        { Text("<= 30 / MIN (NORMAL)", color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

    val noPulseLabel: @Composable RowScope.() -> Unit =
        { Text("NO RADIAL PULSE OR CANNOT FOLLOW COMMANDS", fontSize = 11.sp, fontWeight = FontWeight.Bold) }

    /**
     * The label joins two conditions, a radial pulse and obeying commands, in one answer.
     */
    val radialPulsePresentLabel: @Composable RowScope.() -> Unit =
        { Text("RADIAL PULSE PRESENT & OBEYS COMMANDS", color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

    /**
     * softWrap false with maxLines 1 and Ellipsis keeps the label on a single line and cuts it
     * with "…" in a narrow button, so the button does not grow taller.
     */
    val triageNextLabel: @Composable RowScope.() -> Unit =
        { Text("TRIAGE NEXT CASUALTY", color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1) }

    val doneLabel: @Composable RowScope.() -> Unit =
        { Text("DONE", fontSize = 11.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1) }

    val closeIconWhiteMedium: @Composable () -> Unit =
        { Icon(imageVector = Icons.Default.Close, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White) }

    /**
     * This is the longest button text in the file, and ellipsis truncation keeps it on one line
     * next to the 14dp copy icon.
     */
    val copyForParamedicsContent: @Composable RowScope.() -> Unit =
        {
            Icon(imageVector = Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.Black)
            Spacer(Modifier.width(4.dp))
            Text("COPY FOR PARAMEDICS", color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
        }

    /**
     * The icon alone fills this row slot, with no text and no content description, so its button
     * has no spoken label.
     */
    val shareIcon: @Composable RowScope.() -> Unit =
        { Icon(imageVector = Icons.Default.Share, contentDescription = null, modifier = Modifier.size(14.dp)) }

    /**
     * With no RowScope receiver, this fits a plain text slot such as a text field label.
     */
    val clinicalNotesLabel: @Composable () -> Unit =
        { Text("Clinical Notes", fontSize = 10.sp) }

    /**
     * The white tint and white text are explicit, so they stay white whatever content colour the
     * button supplies.
     */
    val recordApplicationContent: @Composable RowScope.() -> Unit =
        {
            Icon(imageVector = Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
            Spacer(Modifier.width(4.dp))
            Text("RECORD APPLICATION", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Black, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
        }

    /**
     * This uses the same single-line ellipsis settings as doneLabel, so the paired action buttons
     * truncate the same way.
     */
    val cancelLabel: @Composable RowScope.() -> Unit =
        { Text("CANCEL", fontSize = 11.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1) }
}
