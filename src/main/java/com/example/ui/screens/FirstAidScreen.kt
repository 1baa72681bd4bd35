/*
 * Builds the first-aid page: emergency action buttons, a tourniquet log, and a searchable,
 * filterable list of manual topics. It also shows a full-screen landing-zone strobe and dialogs
 * for dispatch, START triage, the SOAP note and tourniquet application. All page state lives in
 * remember inside FirstAidScreen, so it lasts only while the screen is composed; dialogs open and
 * close by flipping Boolean flags. The position from the view model's location manager feeds the
 * dispatch script and the handover text. A one-second clock drives tourniquet elapsed times and
 * risk colours, and the topic list is refiltered from the query and active chip on each
 * recomposition.
 */
package com.example.ui.screens

import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.manual.EmergencyDispatchRegistry
import com.example.manual.FirstAidCategory
import com.example.manual.FirstAidManualData
import com.example.manual.FirstAidTopic
import com.example.manual.IschemiaRiskLevel
import com.example.manual.PatientSoapReport
import com.example.manual.STARTTriageCategory
import com.example.manual.TourniquetLimb
import com.example.manual.TourniquetRecord
import com.example.manual.UrgencyLevel
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.activateStrobeButtonContent
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.allTopicsCount
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.applyNewButtonContent
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.cancelLabel
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.clearIcon
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.clinicalNotesLabel
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.closeIconRed
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.closeIconWhite
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.closeIconWhiteMedium
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.closeIconWhiteSmall
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.copyForParamedicsContent
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.copyScriptButtonContent
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.doneLabel
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.itemSpacer
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.lifeThreatsHeader
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.lzStrobeLabel
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.noBreathingLabel
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.noCannotWalkLabel
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.noPulseLabel
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.normalRespirationLabel
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.phoneCallLabel
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.radialPulsePresentLabel
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.rapidRespirationLabel
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.recordApplicationContent
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.removedByMedicalLabel
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.resetLabel
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.searchIcon
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.searchPlaceholder
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.shareIcon
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.smsDispatchButtonContent
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.soapNoteLabel
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.startTriageLabel
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.triageNextLabel
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.yesAirwayLabel
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.yesBreathingLabel
import com.example.ui.screens.ComposableSingletonsFirstAidScreen.yesWalkingLabel
import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.FieldMedicGreen
import com.example.ui.theme.SurvivalAmber
import com.example.ui.theme.SurvivalAmberBright
import com.example.ui.theme.TacticalCyan
import com.example.viewmodel.SurvivalViewModel
import kotlinx.coroutines.delay

/**
 * Nothing is stored outside the composition: bookmarks, logged tourniquets and SOAP edits exist
 * only while the screen is shown.
 */
@Composable
fun FirstAidScreen(
    viewModel: SurvivalViewModel,
    modifier: Modifier = Modifier
) {
    // Used to create the speech engine and to launch the share chooser.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Every new fix recomposes the screen, which rebuilds the dispatch script and the handover
    // text below.
    val gpsState by viewModel.locationManager.gpsState.collectAsState()

    // Manual list: the query, the active chip and the expanded cards. A null filter shows every
    // topic; otherwise it holds the UrgencyLevel or FirstAidCategory a topic must have.
    var searchQuery by remember { mutableStateOf("") }
    // Compared with ==, so it can match a topic's urgency or its category but never both, since
    // the two are different enum types.
    var activeFilter by remember { mutableStateOf<Any?>(null) }
    // Several cards may be open at once; each tap adds or removes one id.
    var expandedIds by remember { mutableStateOf(emptySet<String>()) }
    // These holders are handed to every card, which reads and writes them directly.
    val bookmarkedIds = remember { mutableStateOf(emptySet<String>()) }
    // speakTopic sets this together with isTtsSpeaking; the pair decides which card shows the stop
    // icon.
    val activeSpeakingTopicId = remember { mutableStateOf<String?>(null) }
    val isTtsSpeaking = remember { mutableStateOf(false) }
    val ttsEngine = remember { mutableStateOf<TextToSpeech?>(null) }
    // The speech engine is created by the first read-aloud tap and released with the screen.
    DisposableEffect(Unit) {
        // shutdown runs only if a read-aloud tap created the engine; when the engine is still null
        // there is nothing to release.
        onDispose { ttsEngine.value?.shutdown() }
    }

    // Open dialogs and panels
    var showDispatch by remember { mutableStateOf(false) }
    var showTriage by remember { mutableStateOf(false) }
    var showSoap by remember { mutableStateOf(false) }
    var showLzPanel by remember { mutableStateOf(false) }
    // Kept apart from showLzPanel, because the panel's button closes the panel and turns this on
    // in the same click.
    var lzStrobeActive by remember { mutableStateOf(false) }
    var showApplyDialog by remember { mutableStateOf(false) }

    // START wizard: the question reached and, once answered, the category
    var triageStep by remember { mutableIntStateOf(0) }
    // A non-null value switches the triage dialog from questions to the result card.
    var triageResult by remember { mutableStateOf<STARTTriageCategory?>(null) }

    // SOAP note, starting from the report's filled-in sample case
    var soapReport by remember { mutableStateOf(PatientSoapReport()) }
    // Holds the evacuation priority chosen in the dialog. It stays apart from soapReport and is
    // merged in only when the handover text is built.
    val selectedPreset = remember { mutableStateOf(soapReport.evacuationPriority) }

    // Tourniquet records, with the clock their elapsed times are read against ticking each second.
    var tourniquets by remember { mutableStateOf(listOf<TourniquetRecord>()) }
    // Compared with each record's application time; the elapsed minutes can change at most once
    // per tick.
    var nowMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, so the loop starts once with the screen and is cancelled at its delay when
    // the screen leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            nowMillis = System.currentTimeMillis()
            delay(1_000)
        }
    }

    // Surrounding spaces are ignored, and a query of only spaces means no text filter.
    val query = searchQuery.trim()
    // Both conditions must hold: with a category chip active and the query "burn", a topic shows
    // only if it has that category and "burn" appears in one of its texts.
    val filteredTopics = FirstAidManualData.topics.filter { topic ->
        (activeFilter == null || activeFilter == topic.urgencyLevel || activeFilter == topic.category) &&
            (query.isEmpty() || topicMatchesQuery(topic, query))
    }

    // Supplies maxWidth for the compact switch and stacks the strobe overlay on top of the column.
    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        // Below 360 dp the cards switch to smaller text, as on the other screens.
        val isCompact = maxWidth < 360.dp

        // The buttons, search and chips take their natural height, and the LazyColumn gets the
        // rest through weight(1f), so only the list scrolls.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = if (isCompact) 8.dp else 12.dp, vertical = 8.dp)
        ) {
            // 1. Emergency actions, two per row
            val actionPadding = PaddingValues(horizontal = 6.dp, vertical = 4.dp)
            // weight(1f) on both buttons splits each row into equal halves.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only opens the dispatch dialog; copying or texting happens from inside it.
                Button(
                    onClick = { showDispatch = true },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = EmergencyDistressRed, contentColor = Color.White),
                    contentPadding = actionPadding,
                    content = phoneCallLabel
                )
                OutlinedButton(
                    onClick = {
                        // Each opening starts a fresh casualty.
                        triageStep = 0
                        triageResult = null
                        showTriage = true
                    },
                    modifier = Modifier.weight(1f),
                    border = BorderStroke(1.dp, FieldMedicGreen),
                    contentPadding = actionPadding,
                    content = startTriageLabel
                )
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(
                    onClick = { showSoap = true },
                    modifier = Modifier.weight(1f),
                    border = BorderStroke(1.dp, TacticalCyan),
                    contentPadding = actionPadding,
                    content = soapNoteLabel
                )
                // Opens the explanatory panel; the strobe itself starts from that panel's button.
                OutlinedButton(
                    onClick = { showLzPanel = true },
                    modifier = Modifier.weight(1f),
                    border = BorderStroke(1.dp, EmergencyDistressRed),
                    contentPadding = actionPadding,
                    content = lzStrobeLabel
                )
            }

            // 2. Search over title, summary, steps, warnings and tips
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
                    .testTag("first_aid_search"),
                placeholder = searchPlaceholder,
                leadingIcon = searchIcon,
                trailingIcon = if (searchQuery.isNotEmpty()) {
                    { IconButton(onClick = { searchQuery = "" }, content = clearIcon) }
                } else null,
                singleLine = true,
                textStyle = MaterialTheme.typography.bodySmall,
                shape = RoundedCornerShape(10.dp)
            )

            // 3. Filter chips: all, life threats, then one per category
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The All chip is the only way back to a null filter; tapping an already selected
                // chip keeps it selected.
                FilterChip(selected = activeFilter == null, onClick = { activeFilter = null }, label = allTopicsCount)
                // Only the most urgent level has a chip; the other levels are not offered as
                // filters.
                FilterChip(
                    selected = activeFilter == UrgencyLevel.IMMEDIATE_LIFE_THREAT,
                    onClick = { activeFilter = UrgencyLevel.IMMEDIATE_LIFE_THREAT },
                    label = lifeThreatsHeader,
                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = EmergencyDistressRed.copy(alpha = 0.3f))
                )
                // One chip per category, in declaration order, in a row that scrolls sideways.
                FirstAidCategory.entries.forEach { category ->
                    FilterChip(
                        selected = activeFilter == category,
                        onClick = { activeFilter = category },
                        label = { Text(category.label, fontSize = 10.sp) }
                    )
                }
            }

            // 4. Tourniquet tracker, then the topic cards
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // LazyColumn keys must be unique, so no topic id may equal this fixed key.
                item(key = "tourniquet_tracker") {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                        border = BorderStroke(1.dp, EmergencyDistressRed.copy(alpha = 0.5f))
                    ) {
                        Column(modifier = Modifier.padding(10.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Filled.Timer, contentDescription = null, tint = EmergencyDistressRed, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    text = "TOURNIQUET TIMER",
                                    modifier = Modifier.weight(1f),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Black
                                )
                                // Reset clears every record at once and appears only when there is
                                // something to clear.
                                if (tourniquets.isNotEmpty()) {
                                    TextButton(onClick = { tourniquets = emptyList() }, content = resetLabel)
                                }
                                Button(
                                    onClick = { showApplyDialog = true },
                                    colors = ButtonDefaults.buttonColors(containerColor = EmergencyDistressRed, contentColor = Color.White),
                                    contentPadding = actionPadding,
                                    content = applyNewButtonContent
                                )
                            }
                            if (tourniquets.isEmpty()) {
                                Text(
                                    text = "No tourniquet logged. Record one the moment it goes on to track limb ischemia time.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 10.sp
                                )
                            }
                            // onRemove deletes the record from the list. onMarkRemoved keeps it,
                            // matched by id, with isReleased set, so its row stops showing elapsed
                            // time and risk.
                            tourniquets.forEach { record ->
                                TourniquetRecordRow(
                                    record = record,
                                    nowMillis = nowMillis,
                                    onRemove = { tourniquets = tourniquets - record },
                                    onMarkRemoved = {
                                        tourniquets = tourniquets.map { if (it.id == record.id) it.copy(isReleased = true) else it }
                                    }
                                )
                            }
                        }
                    }
                }
                // Keyed by topic id, so each card keeps its identity when the filter or query
                // changes the list.
                items(filteredTopics, key = { it.id }) { topic ->
                    val isExpanded = topic.id in expandedIds
                    val cardBorderColor = urgencyColor(topic.urgencyLevel)
                    // A tap anywhere on the card toggles its id in expandedIds.
                    Card(
                        onClick = { expandedIds = if (isExpanded) expandedIds - topic.id else expandedIds + topic.id },
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                        border = BorderStroke(1.dp, cardBorderColor)
                    ) {
                        // The card body gets plain values for this topic plus the shared holders;
                        // isSpeakingThis is true only for the card whose topic is being read.
                        with(
                            FirstAidCardContent(
                                topic = topic,
                                isCompact = isCompact,
                                isExpanded = isExpanded,
                                cardBorderColor = cardBorderColor,
                                context = context,
                                isBookmarked = topic.id in bookmarkedIds.value,
                                activeSpeakingTopicId = activeSpeakingTopicId,
                                isTtsSpeaking = isTtsSpeaking,
                                ttsEngine = ttsEngine,
                                isSpeakingThis = isTtsSpeaking.value && activeSpeakingTopicId.value == topic.id,
                                bookmarkedIds = bookmarkedIds
                            )
                        ) { Content() }
                    }
                }
                // A trailing spacer item after the last card.
                item(content = itemSpacer)
            }
        }

        // Full-screen LZ strobe, flashing white and red until tapped
        if (lzStrobeActive) {
            // Remembered inside the if, so each time the overlay opens this state and the loop
            // below start fresh, and they stop when it closes.
            var flashOn by remember { mutableStateOf(true) }
            LaunchedEffect(Unit) {
                while (true) {
                    // 120 ms per colour gives a white-and-red cycle of 240 ms, a little over four
                    // flashes per second.
                    delay(120)
                    flashOn = !flashOn
                }
            }
            // Drawn after the column in the same box, so it covers the whole page; a tap anywhere
            // closes it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(if (flashOn) Color.White else EmergencyDistressRed)
                    .clickable { lzStrobeActive = false }
                    .testTag("lz_strobe_overlay"),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "MEDEVAC LZ\nTAP TO CLOSE",
                    color = Color.Black,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
            }
        }
    }

    // 112/911 dispatch: the call script from the current position, SMS dispatch and the hotlines
    if (showDispatch) {
        // Rebuilt only when the GPS state changes or the dialog reopens, so the time in the script
        // is when it was built, not when it is copied.
        val script = remember(gpsState) { viewModel.locationManager.buildDistressBroadcastMessage() }
        // The hotline entries listed under the script.
        val contacts = EmergencyDispatchRegistry.contacts
        FirstAidDialog(onDismiss = { showDispatch = false }) {
            DialogHeader("📞 EMERGENCY DISPATCH", EmergencyDistressRed, closeIconWhite) { showDispatch = false }
            Text(
                text = script,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.background, RoundedCornerShape(8.dp))
                    .padding(8.dp),
                fontFamily = FontFamily.Monospace,
                fontSize = 10.sp
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Copies exactly the text shown above it.
                Button(
                    onClick = { clipboard.setText(AnnotatedString(script)) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = SurvivalAmber),
                    content = copyScriptButtonContent
                )
                // The SMS dispatch goes through the view model, and the dialog stays open
                // afterwards.
                Button(
                    onClick = { viewModel.broadcastEmergencySosDispatch() },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = EmergencyDistressRed, contentColor = Color.White),
                    content = smsDispatchButtonContent
                )
            }
            // Keyed by iconType: two contacts share the number 112.
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The count drives the item indices; the key and content type are built from the
                // same contacts list, so all three must stay in step with it.
                items(
                    count = contacts.size,
                    key = EmergencyItemKey({ it.iconType }, contacts),
                    contentType = EmergencyItemContentType(EmergencyDefaultKey, contacts)
                ) { index ->
                    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                        // Each card is built from one contact and the context.
                        with(DialContactCardContent(contacts[index], context)) { Content() }
                    }
                }
            }
        }
    }

    // START triage wizard: walking, breathing, respiratory rate, then perfusion and mental status
    if (showTriage) {
        FirstAidDialog(onDismiss = { showTriage = false }) {
            Text("⚖️ START TRIAGE", color = FieldMedicGreen, fontSize = 14.sp, fontWeight = FontWeight.Black)
            // Copied to a local so the result branch can treat it as non-null, since a delegated
            // var can't be smart-cast.
            val result = triageResult
            if (result == null) {
                Text(
                    text = when (triageStep) {
                        0 -> "Can the casualty walk?"
                        1 -> "Is the casualty breathing?"
                        2 -> "Respiratory rate?"
                        else -> "Radial pulse and ability to follow simple commands?"
                    },
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // Each answer either moves to the next question or sets a result. Cannot walk,
                // breathing, normal rate and radial pulse present gives YELLOW_DELAYED; cannot
                // walk and not breathing gives BLACK_EXPECTANT.
                when (triageStep) {
                    0 -> {
                        TriageChoice(FieldMedicGreen, yesWalkingLabel) { triageResult = STARTTriageCategory.GREEN_MINOR }
                        TriageChoice(MaterialTheme.colorScheme.outline, noCannotWalkLabel) { triageStep = 1 }
                    }
                    1 -> {
                        TriageChoice(TacticalCyan, yesBreathingLabel) { triageStep = 2 }
                        // This answer ends at RED_IMMEDIATE directly from the breathing question.
                        TriageChoice(SurvivalAmber, yesAirwayLabel) { triageResult = STARTTriageCategory.RED_IMMEDIATE }
                        TriageChoice(Color.Black, noBreathingLabel) { triageResult = STARTTriageCategory.BLACK_EXPECTANT }
                    }
                    2 -> {
                        TriageChoice(EmergencyDistressRed, rapidRespirationLabel) { triageResult = STARTTriageCategory.RED_IMMEDIATE }
                        TriageChoice(FieldMedicGreen, normalRespirationLabel) { triageStep = 3 }
                    }
                    else -> {
                        TriageChoice(EmergencyDistressRed, noPulseLabel) { triageResult = STARTTriageCategory.RED_IMMEDIATE }
                        TriageChoice(SurvivalAmberBright, radialPulsePresentLabel) { triageResult = STARTTriageCategory.YELLOW_DELAYED }
                    }
                }
            } else {
                // An exhaustive when over the enum, so a new category won't compile until it gets
                // a colour here.
                val tagColor = when (result) {
                    STARTTriageCategory.GREEN_MINOR -> FieldMedicGreen
                    STARTTriageCategory.YELLOW_DELAYED -> SurvivalAmberBright
                    STARTTriageCategory.RED_IMMEDIATE -> EmergencyDistressRed
                    STARTTriageCategory.BLACK_EXPECTANT -> Color.Black
                }
                // The tag colour at 20 % alpha fills the result card.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(tagColor.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
                        .border(2.dp, if (result == STARTTriageCategory.BLACK_EXPECTANT) Color.White else tagColor, RoundedCornerShape(8.dp))
                        .padding(10.dp)
                ) {
                    // Label, tag code, priority code and guidance all come from the category
                    // itself.
                    Text(result.label, fontSize = 16.sp, fontWeight = FontWeight.Black)
                    Text("TAG: ${result.tagColorCode}  •  PRIORITY ${result.priorityCode}", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Text(result.actionGuidance, fontSize = 11.sp)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Starts the next casualty at the first question without closing the dialog.
                    Button(
                        onClick = {
                            triageStep = 0
                            triageResult = null
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = SurvivalAmber),
                        content = triageNextLabel
                    )
                    // Closes the dialog; the next opening resets the wizard from the action
                    // button.
                    OutlinedButton(onClick = { showTriage = false }, content = doneLabel)
                }
            }
        }
    }

    // SOAP handover note: every report field, the evacuation priority, then copy or share
    if (showSoap) {
        // Rebuilt on every recomposition, so edits, the priority chip and new fixes all show up in
        // what is copied or shared; the chip's value overrides the report's own
        // evacuationPriority.
        val handoverText = soapReport
            .copy(evacuationPriority = selectedPreset.value)
            .toFormattedHandoverText(gpsState.latitude, gpsState.longitude, gpsState.altitudeMeters)
        FirstAidDialog(onDismiss = { showSoap = false }) {
            DialogHeader("📋 SOAP HANDOVER NOTE", TacticalCyan, closeIconWhiteMedium) { showSoap = false }
            // weight(1f, fill = false) lets the fields shrink and scroll within the dialog's
            // height while the button row below stays visible.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Each edit replaces the whole report with a copy that changes one field.
                val r = soapReport
                SoapField("Patient (age / sex)", r.patientAgeSex) { soapReport = soapReport.copy(patientAgeSex = it) }
                SoapField("Chief complaint", r.chiefComplaint) { soapReport = soapReport.copy(chiefComplaint = it) }
                SoapField("Mechanism of injury", r.mechanismOfInjury) { soapReport = soapReport.copy(mechanismOfInjury = it) }
                SoapField("S - Symptoms", r.symptoms) { soapReport = soapReport.copy(symptoms = it) }
                SoapField("A - Allergies", r.allergies) { soapReport = soapReport.copy(allergies = it) }
                SoapField("M - Medications", r.medications) { soapReport = soapReport.copy(medications = it) }
                SoapField("P - Past history", r.pastHistory) { soapReport = soapReport.copy(pastHistory = it) }
                SoapField("L - Last oral intake", r.lastIntake) { soapReport = soapReport.copy(lastIntake = it) }
                SoapField("E - Events leading up", r.eventsLeading) { soapReport = soapReport.copy(eventsLeading = it) }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Text that doesn't parse becomes 0: deleting "72" down to "" stores 0, and
                    // the field then shows "0".
                    SoapField("Heart rate (BPM)", r.heartRateBpm.toString(), Modifier.weight(1f), KeyboardType.Number) {
                        soapReport = soapReport.copy(heartRateBpm = it.toIntOrNull() ?: 0)
                    }
                    SoapField("Respiration (/min)", r.respiratoryRate.toString(), Modifier.weight(1f), KeyboardType.Number) {
                        soapReport = soapReport.copy(respiratoryRate = it.toIntOrNull() ?: 0)
                    }
                }
                SoapField("Consciousness (AVPU)", r.locAvpu) { soapReport = soapReport.copy(locAvpu = it) }
                SoapField("Assessment", r.assessment) { soapReport = soapReport.copy(assessment = it) }
                SoapField("Interventions", r.interventions) { soapReport = soapReport.copy(interventions = it) }
                Text("EVACUATION PRIORITY", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                // selectedPreset is handed to every item, and its value is what the handover text
                // reads.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(
                        count = SoapEvacuationPresets.size,
                        key = SoapHandoverItemKey({ it }, SoapEvacuationPresets),
                        contentType = SoapHandoverItemContentType({ null }, SoapEvacuationPresets)
                    ) { index ->
                        SoapHandoverItem(SoapEvacuationPresets, index, selectedPreset)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Copies the full handover text, including the current coordinates.
                Button(
                    onClick = { clipboard.setText(AnnotatedString(handoverText)) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = TacticalCyan),
                    content = copyForParamedicsContent
                )
                // Shares plain text with a subject through a chooser, so the user picks the app.
                OutlinedButton(
                    onClick = {
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, "Wilderness MEDEVAC patient handover (SOAP)")
                            putExtra(Intent.EXTRA_TEXT, handoverText)
                        }
                        context.startActivity(Intent.createChooser(send, "Share SOAP handover"))
                    },
                    modifier = Modifier.testTag("soap_share_button"),
                    content = shareIcon
                )
            }
        }
    }

    // Medevac landing zone panel, which starts the full-screen strobe
    if (showLzPanel) {
        // The panel only explains where to stand; the strobe starts from its button.
        FirstAidDialog(onDismiss = { showLzPanel = false }) {
            DialogHeader("🚁 MEDEVAC LANDING ZONE", EmergencyDistressRed, closeIconWhiteSmall) { showLzPanel = false }
            Text(
                text = "Stand at the upwind edge of a clear, level landing zone and hold the screen overhead toward the approaching helicopter.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
            // One tap closes the panel and starts the strobe.
            Button(
                onClick = {
                    showLzPanel = false
                    lzStrobeActive = true
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = SurvivalAmber),
                content = activateStrobeButtonContent
            )
        }
    }

    // Tourniquet application: limb, windlass turns and notes, timed from now
    if (showApplyDialog) {
        // Remembered inside the if, so each opening starts at the first limb, 2.5 turns and empty
        // notes.
        var limb by remember { mutableStateOf(TourniquetLimb.entries.first()) }
        var windlassTurns by remember { mutableFloatStateOf(2.5f) }
        var notes by remember { mutableStateOf("") }
        FirstAidDialog(onDismiss = { showApplyDialog = false }) {
            Text("🩸 APPLY TOURNIQUET", color = EmergencyDistressRed, fontSize = 14.sp, fontWeight = FontWeight.Black)
            // Limbs come in rows of two; an odd last limb alone in its row takes the full width
            // through weight(1f).
            TourniquetLimb.entries.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    pair.forEach { option ->
                        FilterChip(
                            selected = limb == option,
                            onClick = { limb = option },
                            label = { Text(option.label, fontSize = 11.sp) },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The Float is printed as it is, for example "2.5" or "3.0".
                Text("Windlass turns: $windlassTurns", modifier = Modifier.weight(1f), fontSize = 12.sp)
                // Never below 0.5: at 0.5 a tap computes 0.0, which is raised back to 0.5. The
                // plus button has no upper limit.
                IconButton(onClick = { windlassTurns = (windlassTurns - 0.5f).coerceAtLeast(0.5f) }) {
                    Icon(Icons.Filled.Remove, contentDescription = "Fewer turns")
                }
                IconButton(onClick = { windlassTurns += 0.5f }) {
                    Icon(Icons.Filled.Add, contentDescription = "More turns")
                }
            }
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                modifier = Modifier.fillMaxWidth(),
                label = clinicalNotesLabel,
                textStyle = MaterialTheme.typography.bodySmall
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The application time is the moment of this tap. New records go to the end of the
                // list, and notes are stored trimmed.
                Button(
                    onClick = {
                        tourniquets = tourniquets + TourniquetRecord(
                            limb = limb,
                            appliedTimestampMillis = System.currentTimeMillis(),
                            windlassTurns = windlassTurns,
                            notes = notes.trim()
                        )
                        showApplyDialog = false
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = EmergencyDistressRed),
                    content = recordApplicationContent
                )
                // Cancel discards the inputs, and nothing carries over to the next opening.
                OutlinedButton(onClick = { showApplyDialog = false }, content = cancelLabel)
            }
        }
    }
}

/**
 * One logged tourniquet: limb, time on, turns and notes; while it is on, the elapsed minutes and
 * the ischemia risk they give.
 */
@Composable
private fun TourniquetRecordRow(
    record: TourniquetRecord,
    nowMillis: Long,
    onRemove: () -> Unit,
    onMarkRemoved: () -> Unit
) {
    // Recomputed on each clock tick, since nowMillis changes every second.
    val risk = record.getIschemiaRisk(nowMillis)
    val riskColor = when (risk) {
        IschemiaRiskLevel.SAFE -> FieldMedicGreen
        IschemiaRiskLevel.MODERATE -> SurvivalAmber
        IschemiaRiskLevel.CRITICAL -> EmergencyDistressRed
    }
    // A released record gets the neutral outline colour instead of the risk colour.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .border(1.dp, if (record.isReleased) MaterialTheme.colorScheme.outline else riskColor, RoundedCornerShape(8.dp))
            .padding(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "${record.limb.shortCode} • ${record.limb.label}",
                modifier = Modifier.weight(1f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            // The application time follows a T- prefix.
            Text("T-${record.formattedAppliedTime}", fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // Deletes the record outright, unlike the mark-removed button below.
            IconButton(onClick = onRemove, modifier = Modifier.size(24.dp), content = closeIconRed)
        }
        // The notes part is appended only when notes are not empty.
        Text(
            text = "Windlass: ${record.windlassTurns} turns" + if (record.notes.isNotEmpty()) "  •  ${record.notes}" else "",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp
        )
        // Once released, only the removal line shows; elapsed time and risk are no longer drawn.
        if (record.isReleased) {
            Text("✓ REMOVED BY MEDICAL TEAM", color = FieldMedicGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        } else {
            Text(
                text = "Elapsed: ${record.getElapsedMinutes(nowMillis)} min  •  ${risk.label}",
                color = riskColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            Text(risk.riskDescription, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
            // Zero padding aligns the button with the texts above.
            TextButton(onClick = onMarkRemoved, contentPadding = PaddingValues(0.dp), content = removedByMedicalLabel)
        }
    }
}

/**
 * A shared shell for all dialogs. The content runs in ColumnScope so callers can use weight, as
 * the SOAP dialog does.
 */
@Composable
private fun FirstAidDialog(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = content
            )
        }
    }
}

/**
 * The title takes the remaining width, which pushes the close button to the end.
 */
@Composable
private fun DialogHeader(title: String, color: Color, closeIcon: @Composable () -> Unit, onClose: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f), color = color, fontSize = 14.sp, fontWeight = FontWeight.Black)
        IconButton(onClick = onClose, modifier = Modifier.size(28.dp), content = closeIcon)
    }
}

/**
 * A full-width button with white text, with the label passed as the button's content.
 */
@Composable
private fun TriageChoice(containerColor: Color, label: @Composable RowScope.() -> Unit, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = Color.White),
        content = label
    )
}

/**
 * Defaults to full width; the vital-sign fields pass weight instead so they can share a row.
 */
@Composable
private fun SoapField(
    label: String,
    value: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label, fontSize = 10.sp) },
        textStyle = MaterialTheme.typography.bodySmall,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
    )
}

/**
 * Gives each topic card its border colour; exhaustive, so a new urgency level needs a colour here.
 */
private fun urgencyColor(level: UrgencyLevel): Color = when (level) {
    UrgencyLevel.IMMEDIATE_LIFE_THREAT -> EmergencyDistressRed
    UrgencyLevel.URGENT -> SurvivalAmber
    UrgencyLevel.STABILIZATION -> TacticalCyan
    UrgencyLevel.SURVIVAL_SKILL -> FieldMedicGreen
}

// Case-insensitive match anywhere in the title, summary, steps, warnings or tips.
private fun topicMatchesQuery(topic: FirstAidTopic, query: String): Boolean =
    (listOf(topic.title, topic.description) + topic.steps + topic.warnings + topic.wilderness_tips)
        .any { it.contains(query, ignoreCase = true) }
