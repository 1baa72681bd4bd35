/*
 * Shows the emergency siren screen: a pulsing beacon, one card per siren pattern, a switch that
 * pairs the flashlight with the siren, and a stop button that appears only while a pattern plays.
 * The view model's siren mode flow is the single source of truth for what is playing. Taps write
 * back through the view model's siren, flashlight and haptics objects, and the new mode flows back
 * in to redraw the screen. Two pieces of local state (sync wanted, and whether sync lit the
 * flashlight) decide whether stopping also turns the flashlight off.
 */
package com.example.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hardware.SirenMode
import com.example.ui.theme.EmergencyDistressCrimson
import com.example.ui.theme.EmergencyDistressRed
import com.example.ui.theme.SurvivalAmber
import com.example.viewmodel.SurvivalViewModel

/**
 * The screen holds no siren state of its own. Playback state lives in viewModel.siren, and the two
 * remembered flags below are local UI state that is lost when this composable leaves the
 * composition.
 */
@Composable
fun SirenScreen(
    viewModel: SurvivalViewModel,
    modifier: Modifier = Modifier
) {
    // Collecting the flow makes every mode change recompose the whole screen, which is how the
    // beacon, the card highlights and the stop button follow the siren.
    val sirenMode by viewModel.siren.sirenMode.collectAsState()
    // Any mode other than OFF counts as active, so all four patterns drive the same active look.
    val isActive = sirenMode != SirenMode.OFF

    // Synced with flashlight strobe option
    val strobeEnabled = remember { mutableStateOf(true) }
    // Whether the playing pattern lit the flashlight through sync
    val flashlightSynced = remember { mutableStateOf(false) }

    // Generate dynamic emergency peak effect
    val infiniteTransition = rememberInfiniteTransition(label = "siren_pulse")
    // When idle, both ends of the animation are 1.0, so the beacon stays still. When active, it
    // swings 1.0 to 1.12 in 400 ms and reverses, giving an 800 ms full pulse.
    val scaleAnim = infiniteTransition.animateFloat(
        initialValue = 1.0f,
        targetValue = if (isActive) 1.12f else 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "scale"
    )

    // BoxWithConstraints is used so the sizes below can be worked out from the width actually
    // available.
    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        val screenWidth = maxWidth
        // Widths under 360 dp switch the text sizes and horizontal padding to their smaller
        // variants throughout the screen.
        val isVerySmall = screenWidth < 360.dp

        // Scale the large central beacon proportionally with a safe ceiling
        val beaconSize = minOf(180.dp, screenWidth * 0.52f)
        // For example, a 320 dp width gives a 166.4 dp beacon, a 124.8 dp inner disc and a 56.16
        // dp icon. A 400 dp width hits the 180 dp cap, giving a 135 dp disc.
        val beaconInnerSize = beaconSize * 0.75f

        // The scroll comes before the padding, so the padding scrolls with the content, and long
        // card lists on short screens stay reachable.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 600.dp) // Constrain content width on wide screens
                .verticalScroll(rememberScrollState())
                .padding(horizontal = if (isVerySmall) 10.dp else 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Central beacon
            Spacer(modifier = Modifier.height(8.dp))

            // The scale modifier applies the pulse to the glow and the disc together, so they grow
            // and shrink as one.
            Box(
                modifier = Modifier
                    .size(beaconSize)
                    .scale(scaleAnim.value),
                contentAlignment = Alignment.Center
            ) {
                // The glow is drawn first so that it sits beneath the inner disc and shows only as
                // a ring around it.
                if (isActive) {
                    Box(
                        modifier = Modifier
                            .size(beaconSize * 0.95f)
                            .clip(CircleShape)
                            .background(
                                Brush.radialGradient(
                                    listOf(EmergencyDistressRed.copy(alpha = 0.5f), Color.Transparent)
                                )
                            )
                    )
                }

                // The disc switches its fill, border and icon tint together on isActive, so the
                // idle state uses theme colors while the active state uses the fixed emergency red
                // and white.
                Box(
                    modifier = Modifier
                        .size(beaconInnerSize)
                        .clip(CircleShape)
                        .background(if (isActive) EmergencyDistressRed else MaterialTheme.colorScheme.surface)
                        .border(3.dp, if(isActive) Color.White else MaterialTheme.colorScheme.outline, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The content description stays the same in both states, so screen readers
                    // hear the same label whether the siren is on or off.
                    Icon(
                        imageVector = if (isActive) Icons.Filled.Campaign else Icons.Filled.VolumeOff,
                        contentDescription = "Siren Beacon",
                        modifier = Modifier.size(beaconInnerSize * 0.45f),
                        tint = if (isActive) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // This is limited to one line with an ellipsis, because the active headline is long
            // enough to wrap on narrow screens.
            Text(
                text = if (isActive) "ACOUSTIC DISTRESS SIREN ACTIVE" else "ACOUSTIC SIREN STANDBY",
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = if (isVerySmall) 13.sp else 15.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.sp
                ),
                color = if (isActive) EmergencyDistressRed else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = if (isActive) "High-decibel multi-frequency rescue acoustic emission" else "Select a signal mode below to alert search teams",
                style = MaterialTheme.typography.bodySmall.copy(
                    fontSize = if (isVerySmall) 11.sp else 12.sp
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Spacer(modifier = Modifier.height(16.dp))

            // 1. Mode Selector List
            Text(
                text = "EMERGENCY AUDIO PATTERNS",
                style = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(6.dp))

            // The list order is the order the cards appear in. Each triple holds the mode, its
            // title and its subtitle, which feed the destructuring in the loop below.
            val options = listOf(
                Triple(SirenMode.AIR_RAID_WAIL, "Air Raid / Police Wail", "Sweeping 500-1500Hz wave for maximum auditory range"),
                Triple(SirenMode.ALPINE_WHISTLE, "Alpine Distress Whistle", "3 sharp 1600Hz blasts (International Mountain Standard)"),
                Triple(SirenMode.HIGH_PITCH_DETERRENT, "Wildlife & Threat Deterrent", "2800Hz aggressive high-pitch predator repellent"),
                Triple(SirenMode.MORSE_SOS_TONE, "Acoustic Morse SOS", "Audible 850Hz ... --- ... audio distress pattern")
            )

            // isSelected is true for at most one card, the one whose mode equals the collected
            // siren mode.
            options.forEach { (mode, title, subtitle) ->
                val isSelected = sirenMode == mode
                // A tap either stops the pattern when its card is already selected, or starts the
                // tapped pattern. Switching from one pattern to another calls startSiren directly
                // with no stop call first.
                OutlinedCard(
                    onClick = {
                        if (isSelected) {
                            // Tapping the card that is already selected stops the siren. The
                            // flashlight is turned off when sync is on or lit it for this pattern,
                            // so otherwise the flashlight keeps whatever state it had.
                            viewModel.siren.stop()
                            // Checking flashlightSynced as well covers the case where sync lit the
                            // flashlight but the switch was turned off afterwards.
                            if (strobeEnabled.value || flashlightSynced.value) {
                                viewModel.flashlight.turnOff()
                            }
                            // This is cleared on every stop, so the next start decides sync
                            // afresh.
                            flashlightSynced.value = false
                        } else {
                            // Express selected pattern with haptic kick
                            viewModel.siren.startSiren(mode)
                            // When sync is off, the flashlight is not touched and flashlightSynced
                            // keeps its old value.
                            if (strobeEnabled.value) {
                                flashlightSynced.value = true
                                // The Morse pattern gets the flashlight's own SOS sequence, and
                                // every other pattern gets the same strobe call with 12.0f.
                                if (mode == SirenMode.MORSE_SOS_TONE) {
                                    viewModel.flashlight.startSosDistress()
                                } else {
                                    viewModel.flashlight.startStrobe(12.0f)
                                }
                            }
                            // The haptic pulse fires only when a pattern starts, never when a
                            // selected card is tapped to stop it.
                            viewModel.haptics.pulseSosTactile()
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp, horizontal = 0.dp)
                        .testTag("siren_mode_${mode.name.lowercase()}"),
                    colors = CardDefaults.outlinedCardColors(
                        containerColor = if (isSelected) EmergencyDistressRed.copy(alpha = 0.2f) else MaterialTheme.colorScheme.surface
                    ),
                    border = CardDefaults.outlinedCardBorder(false).copy(
                        brush = Brush.horizontalGradient(
                            if (isSelected) listOf(EmergencyDistressRed, EmergencyDistressCrimson)
                            else listOf(MaterialTheme.colorScheme.outline, MaterialTheme.colorScheme.outline)
                        )
                    )
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = if (isSelected) Icons.Filled.VolumeUp else Icons.Filled.PlayArrow,
                            contentDescription = null,
                            tint = if (isSelected) EmergencyDistressRed else SurvivalAmber,
                            modifier = Modifier.size(22.dp)
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        // The weight lets the title and subtitle take all the width left over
                        // after the icon, so long text wraps instead of pushing the icon out.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = title,
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    fontSize = if (isVerySmall) 13.sp else 14.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            )
                            Text(
                                text = subtitle,
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontSize = if (isVerySmall) 10.sp else 11.sp
                                ),
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // 2. Optional Visual Strobe Toggler
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.FlashlightOn,
                        contentDescription = null,
                        tint = SurvivalAmber,
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Sync Flashlight Strobe",
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontSize = if (isVerySmall) 13.sp else 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                        Text(
                            text = "Pulsates camera flash with siren blasts",
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontSize = if (isVerySmall) 10.sp else 11.sp
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Changing the switch only affects the next start or stop. It does not start
                    // or stop the flashlight for a pattern that is already playing.
                    Switch(
                        checked = strobeEnabled.value,
                        onCheckedChange = {
                            strobeEnabled.value = it
                        },
                        modifier = Modifier.testTag("sync_strobe_switch")
                    )
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // 3. Global Kill Switch Siren Controller
            if (isActive) {
                // Unlike stopping through a card, this button turns the flashlight off whatever
                // the sync state, and clears flashlightSynced so the next card stop does not act
                // on a stale flag.
                Button(
                    onClick = {
                        viewModel.siren.stop()
                        viewModel.flashlight.turnOff()
                        flashlightSynced.value = false
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .testTag("stop_siren_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = EmergencyDistressRed)
                ) {
                    silenceButtonContent()
                }
            }
            // The bottom spacer is always present, so the layout keeps trailing room whether or
            // not the stop button is shown.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
