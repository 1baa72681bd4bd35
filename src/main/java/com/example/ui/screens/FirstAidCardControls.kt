/*
 * Holds the pieces a first-aid card uses: builders for the read-aloud and bookmark actions, their
 * icons, and the expanded details. The action builders close over MutableState holders owned by
 * the screen, so every card reads and writes the same speaking topic, speaking flag, engine and
 * bookmark set. A change made from one card therefore recomposes the others. The icons only take
 * plain flags computed from that shared state.
 */
package com.example.ui.screens

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.manual.FirstAidTopic
import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.FieldMedicGreen
import com.example.ui.theme.SurvivalAmber

/**
 * Builds the read-aloud button's action. A tap while this topic is being read stops it; any other
 * tap reads the title, summary, steps and warnings, replacing whatever was being read. The engine
 * is created on the first tap and speaks once it is ready, unless the reading was stopped in the
 * meantime. The holders are cleared when the utterance finishes.
 */
internal fun speakTopic(
    topic: FirstAidTopic,
    context: Context,
    activeSpeakingTopicId: MutableState<String?>,
    isTtsSpeaking: MutableState<Boolean>,
    ttsEngine: MutableState<TextToSpeech?>,
): () -> Unit = {
    if (isTtsSpeaking.value && activeSpeakingTopicId.value == topic.id) {
        // The state is cleared here directly, so the button returns to its idle icon at once.
        ttsEngine.value?.stop()
        isTtsSpeaking.value = false
        activeSpeakingTopicId.value = null
    } else {
        // A topic with two steps and one warning reads as title, description, "Step 1. …", "Step
        // 2. …" and "Warning. …", one per line.
        val text = (listOf(topic.title, topic.description) +
            topic.steps.mapIndexed { i, step -> "Step ${i + 1}. $step" } +
            topic.warnings.map { "Warning. $it" }).joinToString("\n")
        // Marked before speaking, so the engine's init callback and onDone can compare their topic
        // with the one now active.
        activeSpeakingTopicId.value = topic.id
        isTtsSpeaking.value = true
        val engine = ttsEngine.value
        if (engine != null) {
            // QUEUE_FLUSH drops whatever is being read. The topic id doubles as the utterance id,
            // which onDone compares with the active topic.
            engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, topic.id)
        } else {
            // Built on the application context because the engine is kept in state for the whole
            // screen; initialization is asynchronous and the callback below runs later.
            ttsEngine.value = TextToSpeech(context.applicationContext) { status ->
                if (status == TextToSpeech.SUCCESS && activeSpeakingTopicId.value == topic.id) {
                    ttsEngine.value?.speak(text, TextToSpeech.QUEUE_FLUSH, null, topic.id)
                } else if (status != TextToSpeech.SUCCESS) {
                    // On failed initialization both flags are cleared, so the button returns to
                    // its idle icon.
                    isTtsSpeaking.value = false
                    activeSpeakingTopicId.value = null
                }
            }.apply {
                // Registered once on the one engine shared by all cards, so it also serves every
                // later utterance from any topic.
                setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) = Unit

                    // Only the utterance still marked active clears the state; a topic replaced
                    // by another one finishes without touching the new reading.
                    override fun onDone(utteranceId: String?) {
                        if (activeSpeakingTopicId.value == utteranceId) {
                            isTtsSpeaking.value = false
                            activeSpeakingTopicId.value = null
                        }
                    }

                    // Errors take the same path as completion and clear the state if that
                    // utterance is still the active one.
                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) = onDone(utteranceId)
                })
            }
        }
    }
}

/**
 * Builds the bookmark button's action from the value the card saw, adding or removing the topic's
 * id in the shared set. Bookmarks live in memory for the screen only.
 */
internal fun toggleBookmark(
    isBookmarked: Boolean,
    topic: FirstAidTopic,
    bookmarkedIds: MutableState<Set<String>>,
): () -> Unit = {
    bookmarkedIds.value = if (isBookmarked) bookmarkedIds.value - topic.id else bookmarkedIds.value + topic.id
}

@Composable
internal fun SpeakIcon(isSpeaking: Boolean) {
    // Shows the stop icon in red while this card's topic is read and the speaker icon otherwise;
    // the content description changes with it for screen readers.
    Icon(
        imageVector = if (isSpeaking) Icons.Filled.Stop else Icons.Filled.VolumeUp,
        contentDescription = if (isSpeaking) "Stop reading" else "Read aloud",
        modifier = Modifier.size(18.dp),
        tint = if (isSpeaking) EmergencyDistressRed else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
internal fun BookmarkIcon(isBookmarked: Boolean) {
    // A filled amber icon when bookmarked, the outlined muted one otherwise, with a matching
    // description.
    Icon(
        imageVector = if (isBookmarked) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
        contentDescription = if (isBookmarked) "Remove bookmark" else "Bookmark",
        modifier = Modifier.size(18.dp),
        tint = if (isBookmarked) SurvivalAmber else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Numbered steps, then warnings and wilderness tips, each under its own heading.
 */
@Composable
internal fun ExpandedDetails(topic: FirstAidTopic, isCompact: Boolean) {
    // Compact cards use 11 sp body text, others 12 sp.
    val bodySize = if (isCompact) 11.sp else 12.sp
    Column(modifier = Modifier.fillMaxWidth().padding(top = 10.dp)) {
        DetailsHeading("PROCEDURE", MaterialTheme.colorScheme.onSurface)
        // Steps are numbered from 1 in list order.
        topic.steps.forEachIndexed { i, step -> DetailsLine("${i + 1}.", step, SurvivalAmber, bodySize) }
        Spacer(Modifier.height(8.dp))
        DetailsHeading("⚠️ WARNINGS", EmergencyDistressRed)
        topic.warnings.forEach { DetailsLine("•", it, EmergencyDistressRed, bodySize) }
        Spacer(Modifier.height(8.dp))
        DetailsHeading("🌲 WILDERNESS TIPS", FieldMedicGreen)
        // An empty list leaves its heading with nothing under it.
        topic.wilderness_tips.forEach { DetailsLine("•", it, FieldMedicGreen, bodySize) }
    }
}

@Composable
private fun DetailsHeading(text: String, color: Color) {
    // The text and spacer go straight into the caller's layout; inside a Row they would sit side
    // by side instead of stacked.
    Text(text, color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    Spacer(Modifier.height(4.dp))
}

@Composable
private fun DetailsLine(marker: String, text: String, markerColor: Color, fontSize: TextUnit) {
    // The marker keeps its own width and the text wraps in the rest of the row.
    Row(modifier = Modifier.padding(bottom = 4.dp)) {
        Text(marker, color = markerColor, fontSize = fontSize, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(6.dp))
        Text(text, color = MaterialTheme.colorScheme.onSurface, fontSize = fontSize)
    }
}
