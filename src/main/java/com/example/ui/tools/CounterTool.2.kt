package com.example.ui.tools

import android.media.ToneGenerator
import android.os.Vibrator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.survivalAmber
import com.example.ui.theme.survivalAmberBright
import java.text.SimpleDateFormat
import kotlin.ranges.coerceAtMost

// Odometer card of the counter tool: a boxed five-digit readout with a title and
// a hint line. Tapping anywhere on the card advances the counter.
@Composable
private fun ColumnScope.counterToolOdometerCard(
    vibrator: Vibrator?,
    toneGenerator: ToneGenerator,
    formatter: SimpleDateFormat,
    selectedMultiplier: androidx.compose.runtime.MutableIntState,
    historyRecords: androidx.compose.runtime.snapshots.SnapshotStateList<StrikeRecord>,
    strikingVelocity: androidx.compose.runtime.MutableLongState,
    totalStrikes: androidx.compose.runtime.MutableState<Long>,
    isStrikingAnimating: androidx.compose.runtime.MutableState<Boolean>,
    canvasSpin: Animatable<Float, AnimationVector1D>
) {
    // The click target is the whole card, so taps on the canvas, digits or labels all advance the
    // counter.
    Box(
        modifier = Modifier.fillMaxSize().clickable {
            counterToolClickLambda(
                selectedMultiplier,
                historyRecords,
                formatter,
                strikingVelocity,
                vibrator,
                toneGenerator,
                totalStrikes,
                isStrikingAnimating
            )
        },
        contentAlignment = Alignment.Center
    ) {
        // The canvas is declared before the column, so it is drawn underneath the text and digit
        // cells.
        Canvas(modifier = Modifier.fillMaxSize()) {
            counterToolDrawLambda(canvasSpin, this)
        }
        
        // Reading state values during composition subscribes this card, so every change to
        // strikingVelocity redraws the digits and their colours.
        val strikeValue = strikingVelocity.value
        
        // Emulate mechanical counter formatting as 5 digits (e.g. 00412)
        val formatted = strikeValue.coerceAtMost(99999L)
        // Values above 99999 show as 99999, so the string never exceeds the five digit cells drawn
        // below.
        val digitString = String.format("%05d", formatted)
        
        // Title, digit cells and hint stacked in the center of the card
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "MECHANICAL TALLY ODOMETER",
                color = Color(0xFF94A3B8),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 2.sp
            )
            
            Spacer(modifier = Modifier.height(18.dp))
            
            // Render the actual number dial cells
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // One fixed-size cell per character: five cells of 42dp plus four 4dp gaps make
                // the row 226dp wide.
                digitString.forEach { char ->
                    Box(
                        modifier = Modifier
                            .width(42.dp)
                            .height(68.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(
                                Brush.verticalGradient(
                                    colors = listOf(
                                        Color(0xFF000000),
                                        Color(0xFF1E293B),
                                        Color(0xFF0F172A),
                                        Color(0xFF1E293B),
                                        Color(0xFF000000)
                                    )
                                )
                            )
                            .border(1.dp, Color(0xFF334155), RoundedCornerShape(6.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = char.toString(),
                            color = if (strikingVelocity.value > 0 && char != '0') survivalAmberBright else Color(0xFFCBD5E1),
                            fontSize = 42.sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = FontFamily.Monospace,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
            
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                text = "TAP CHASSIS TO ADVANCE (+${selectedMultiplier.intValue})",
                color = survivalAmber.copy(alpha = 0.85f),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
