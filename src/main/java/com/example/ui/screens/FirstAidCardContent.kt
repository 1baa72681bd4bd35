/*
 * Renders the body of one first-aid topic card. A header row shows a coloured dot and the
 * single-line title, then icon buttons for reading aloud and for bookmarking, then an
 * expand/collapse indicator. Below the header come the description and, when expanded, the detail
 * section. Every input comes from the caller: flags such as isExpanded and isSpeakingThis choose
 * what is drawn, and the shared MutableState holders for speech and bookmarks are handed to
 * speakTopic and toggleBookmark to build the click handlers. Content is a ColumnScope extension,
 * so it is called from inside a Column.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.manual.FirstAidTopic

/**
 * Holds the card's inputs as constructor fields so Content needs no parameters. The MutableState
 * fields are shared with the caller, so any write to them is seen by every other reader of the
 * same state.
 */
internal class FirstAidCardContent(
    private val topic: FirstAidTopic,
    private val isCompact: Boolean,
    private val isExpanded: Boolean,
    private val cardBorderColor: Color,
    private val context: android.content.Context,
    private val isBookmarked: Boolean,
    private val activeSpeakingTopicId: androidx.compose.runtime.MutableState<String?>,
    private val isTtsSpeaking: androidx.compose.runtime.MutableState<Boolean>,
    private val ttsEngine: androidx.compose.runtime.MutableState<android.speech.tts.TextToSpeech?>,
    private val isSpeakingThis: Boolean,
    private val bookmarkedIds: androidx.compose.runtime.MutableState<Set<String>>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives this row only the width left over after the icon row. A long
                // title is therefore cut with an ellipsis instead of pushing the action icons out
                // of view.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An 8 dp circle filled with cardBorderColor, matching the header to the
                    // card's border colour.
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(cardBorderColor),
                    )
                    Spacer(Modifier.width(6.dp))
                    // Compact mode shrinks the title from 15 sp to 13 sp.
                    Text(
                        text = topic.title,
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontWeight = FontWeight.Bold,
                            fontSize = if (isCompact) 13.sp else 15.sp,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // speakTopic runs again only when context or topic changes, and its returned
                    // lambda is reused as onClick across recompositions. The three speech state
                    // holders are not remember keys.
                    val topicReadAction = remember(context, topic) {
                        speakTopic(topic, context, activeSpeakingTopicId, isTtsSpeaking, ttsEngine)
                    }
                    IconButton(
                        onClick = topicReadAction,
                        modifier = Modifier.size(28.dp),
                    ) {
                        SpeakIcon(isSpeaking = isSpeakingThis)
                    }
                    // Keyed on isBookmarked so the handler is rebuilt after the bookmark flips,
                    // because toggleBookmark receives the current flag as a plain value.
                    val bookmarkAction = remember(isBookmarked, topic) {
                        toggleBookmark(isBookmarked, topic, bookmarkedIds)
                    }
                    IconButton(
                        onClick = bookmarkAction,
                        modifier = Modifier.size(28.dp),
                    ) {
                        BookmarkIcon(isBookmarked = isBookmarked)
                    }
                    // This icon is only an indicator: it has no click handler and a null
                    // contentDescription. Expansion itself is driven by isExpanded from outside
                    // this class.
                    Icon(
                        imageVector = if (isExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // The description sets no maxLines, so it wraps in full. Compact mode uses 11 sp
            // instead of 12 sp.
            Text(
                text = topic.description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall.copy(
                    fontSize = if (isCompact) 11.sp else 12.sp,
                ),
            )
            // ExpandedDetails is composed only while isExpanded is true, and AnimatedVisibility
            // animates it in and out.
            AnimatedVisibility(visible = isExpanded) {
                ExpandedDetails(
                    topic = topic,
                    isCompact = isCompact,
                )
            }
        }
    }
}
