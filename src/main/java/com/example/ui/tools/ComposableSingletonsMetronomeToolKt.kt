/*
 * Holds fixed composable lambdas for the metronome screen: an amber back arrow, white minus and
 * plus icons labelled -1 and +1 BPM, and a centered icon-and-label for the tap-tempo control.
 * Callers drop these values into composable slots, and none of them reads or changes state.
 */
package com.example.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.survivalAmber

/**
 * None of these lambdas capture state, so each is one shared instance reused by every caller.
 */
internal object ComposableSingletonsMetronomeToolKt {
    /**
     * The auto-mirrored arrow flips direction under right-to-left layouts, and screen readers
     * announce its "Back" description.
     */
    val backIcon: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = survivalAmber,
            )
        }

    /**
     * Screen readers announce "-1 BPM" from this description, and the white tint sets it apart
     * from the amber back arrow.
     */
    val decreaseBpmIcon: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Icon(
                imageVector = Icons.Default.Remove,
                contentDescription = "-1 BPM",
                tint = Color.White,
            )
        }

    val increaseBpmIcon: @Composable () -> Unit =
        @Composable {
            androidx.compose.material3.Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "+1 BPM",
                tint = Color.White,
            )
        }

    /**
     * The BoxScope receiver means this only fits a slot that runs its content inside a Box scope.
     * It uses no BoxScope members itself.
     */
    val tapTempoContent: @Composable BoxScope.() -> Unit =
        @Composable {
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The description is null, so accessibility services skip the icon and read the
                // TAP TEMPO text beside it instead.
                androidx.compose.material3.Icon(
                    imageVector = Icons.Default.TouchApp,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = survivalAmber,
                )
                androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(6.dp))
                // With softWrap off and maxLines set to 1, the label stays on one line and is cut
                // off rather than growing taller when space is narrow.
                androidx.compose.material3.Text(
                    text = "TAP TEMPO",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
}
