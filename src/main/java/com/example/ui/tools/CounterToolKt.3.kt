package com.example.ui.tools

import android.media.ToneGenerator
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Button drawn as a raised block: the base color shows below the face and shrinks while pressed.
@Composable
fun Tactile3DButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, color: Color, topColor: Color, baseColor: Color, content: @Composable BoxScope.() -> Unit) {
    // Remembered so the same source survives recomposition and is shared with clickable, which
    // reports the presses read on the next line.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Sinks the whole button 3dp over 80 ms while pressed. A disabled button never sinks.
    val pressOffset by animateDpAsState(targetValue = if (pressed && enabled) 3.dp else 0.dp, animationSpec = tween(durationMillis = 80), label = "pressOffset")
    val shape = RoundedCornerShape(12.dp)

    // Modifier order matters: the 12dp clip and base color come first, and the bottom padding then
    // leaves a base strip below the face. That strip is 4dp at rest and 1dp while pressed. Ripple
    // is off, so press feedback comes only from the offset and the padding.
    Box(
        modifier = modifier
            .offset(y = pressOffset)
            .clip(shape)
            .background(baseColor)
            .padding(bottom = if (pressed && enabled) 1.dp else 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Brush.verticalGradient(listOf(topColor, color, color)))
            .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
        content = content
    )
}

/**
 * Returns Nothing, so a call can stand wherever any value is expected.
 */
private fun rethrow(thrown: Throwable): Nothing { throw thrown }

private fun setIntValue(state: MutableIntState, value: Int) { state.intValue = value }

private fun setLongValue(state: MutableLongState, value: Long) { state.longValue = value }

private fun setNullableLong(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun setText(state: MutableState<String>, value: String) { state.value = value }

private fun isPressedValue(state: State<Boolean>): Boolean = state.value

private fun floatFromState(state: State<Float>): Float = state.value

private fun dpValue(state: State<Dp>): Dp = state.value

/**
 * Releases the tone generator when the effect leaves composition.
 */
private fun counterToolEffect(toneGenerator: ToneGenerator, scope: DisposableEffectScope): DisposableEffectResult = scope.onDispose { toneGenerator.release() }

@Composable
private fun counterToolButton(count: MutableState<Long?>, countdown: MutableState<Boolean>) {
    TextButton(
        onClick = {
            setNullableLong(count, null)
            setFlag(countdown, false)
        }
    ) { Text("RESET") }

}
