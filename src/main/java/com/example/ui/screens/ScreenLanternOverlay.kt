/*
 * Covers the screen with the chosen lantern colour at the brightness held by the view model, with
 * a bottom strip for adjusting or closing it. The brightness is read from the screenLantern flow,
 * and the slider writes back through setScreenLantern with the lantern on and the same colour, so
 * the displayed value follows the view model's state rather than local state. Closing turns the
 * lantern off in the view model before calling onClose, so the caller removes the overlay only
 * after the state is cleared.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.viewmodel.LanternColor
import com.example.viewmodel.SurvivalViewModel

@Composable
fun ScreenLanternOverlay(
    viewModel: SurvivalViewModel,
    activeColor: LanternColor,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Brightness drives both the colour layer's alpha and the percentage label, so the two always
    // agree.
    val lantern by viewModel.screenLantern.collectAsState()

    // A black Surface under the colour keeps taps from reaching the tab behind it, and the
    // brightness dims the colour towards black.
    Surface(
        modifier = modifier
            .fillMaxSize()
            .testTag("screen_lantern_overlay"),
        color = Color.Black
    ) {
        // Alpha over the black Surface acts as the dimmer. For example, white at brightness 0.5
        // shows as mid grey, and at 1 the colour's own argb shows at full strength.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(activeColor.argb).copy(alpha = lantern.brightness))
        ) {
            // The controls sit on a translucent dark strip so they stay readable on white.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(16.dp)
                    .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(16.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The percentage is truncated, so a brightness of 0.999 reads 99%.
                    Text(
                        text = "${activeColor.label} · ${(lantern.brightness * 100).toInt()}%",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // The lantern is switched off in the view model first, then the caller is told
                    // to remove the overlay.
                    IconButton(
                        onClick = {
                            viewModel.setScreenLantern(false)
                            onClose()
                        },
                        modifier = Modifier.testTag("close_lantern_button")
                    ) {
                        Icon(Icons.Filled.Close, contentDescription = "Close lantern", tint = Color.White)
                    }
                }
                // The range starts at 0.1, so the slider can never dim the colour fully to black.
                // Every drag step resends the active colour along with the new brightness.
                Slider(
                    value = lantern.brightness,
                    onValueChange = { viewModel.setScreenLantern(true, activeColor, it) },
                    valueRange = 0.1f..1f,
                    colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Color.White),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("lantern_brightness_slider")
                )
            }
        }
    }
}
