package com.example.ui.tools

import android.media.ToneGenerator
import android.os.Vibrator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Numbers
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.survivalAmber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.random.Random

// This file holds one section of the dice roll tool: state readers and writers,
// the coroutine-driven roll itself, and the small UI callbacks that trigger it.
private inline val MutableIntState.sidesValue get() = intValue
private inline val MutableIntState.countValue get() = intValue
private inline val MutableIntState.modValue get() = intValue
private inline val MutableState<Boolean>.isRolling get() = value
private fun setRolling(isRolling: MutableState<Boolean>, value: Boolean) { isRolling.value = value }
private inline val MutableState<List<Int>>.diceValuesList get() = value
private inline val MutableState<Boolean>.isCustomMode get() = value
private fun setCustomMode(isCustomMode: MutableState<Boolean>, value: Boolean) { isCustomMode.value = value }
private inline val MutableIntState.minValue get() = intValue
private inline val MutableIntState.maxValue get() = intValue
private inline val MutableState<Int?>.rngResultValue get() = value

@Suppress("LongParameterList")
private fun CoroutineScope.rollDice(
    isRolling: MutableState<Boolean>,
    diceCount: MutableIntState,
    diceSides: MutableIntState,
    toneGenerator: ToneGenerator?,
    history: SnapshotStateList<DiceRollRecord>,
    rollProgress: Animatable<Float, AnimationVector1D>,
    isCustomMode: MutableState<Boolean>,
    customMin: MutableIntState,
    customMax: MutableIntState,
    customResult: MutableState<Int?>,
    currentDiceResults: MutableState<List<Int>>,
    vibrator: Vibrator,
    modifierValue: MutableIntState
) {
    // Guard against overlapping rolls. The flag is set before the coroutine launches, so a second
    // tap in the same frame returns here.
    if (isRolling.isRolling) return
    setRolling(isRolling, true)
    // Drawn up front so the dice shown during the animation and the recorded result are the same
    // values. nextInt's upper bound is exclusive, so this yields 1..sides. A count of 0 gives an
    // empty list.
    val targetDice = List(diceCount.countValue) { Random.nextInt(1, diceSides.sidesValue + 1) }

    launch {
        if (isCustomMode.isCustomMode) {
            for (i in 1..10) {
                // The range needs min <= max and max below Int.MAX_VALUE, or max + 1 wraps.
                // Otherwise nextInt throws.
                setCustomResult(customResult, Random.nextInt(customMin.minValue, customMax.maxValue + 1))
                // Tone failures are swallowed so sound problems never stop the roll.
                try { toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 20) } catch (e: Exception) {}
                // Each tick slows down: i = 1 waits 48 ms and i = 10 waits 120 ms, about 840 ms in
                // all.
                delay(40L + (i * 8L))
            }
            val finalResult = Random.nextInt(customMin.minValue, customMax.maxValue + 1)
            setCustomResult(customResult, finalResult)
            // Newest first. Custom rolls record a modifier of 0, and min and max are read again
            // here, at record time.
            history.add(0, DiceRollRecord("RNG [${customMin.minValue}..${customMax.maxValue}]", listOf(finalResult), 0, finalResult))
            setRolling(isRolling, false)
        } else {
            // Final faces are set before the animation. Only rollProgress drives the visual spin.
            setCurrentDiceResults(currentDiceResults, targetDice)
            // Reset so every roll animates from zero, even if the last one finished at 1.
            rollProgress.snapTo(0f)
            // Runs in a child coroutine so sound and vibration play alongside the 1150 ms
            // animation.
            launch { rollDiceFeedback(toneGenerator, vibrator) }
            rollProgress.animateTo(1f, animationSpec = tween(durationMillis = 1150, easing = LinearEasing))
            // For example, 2D6 rolling [3, 5] with a modifier of +2 gives 10.
            val total = targetDice.sum() + modifierValue.modValue
            history.add(0, DiceRollRecord("${diceCount.countValue}D${diceSides.sidesValue}", targetDice, modifierValue.modValue, total))
            setRolling(isRolling, false)
        }
    }
}

@Suppress("FunctionName")
private fun toggleCustomRngMode(state: MutableState<Boolean>) { setCustomMode(state, !state.isCustomMode) }

@Composable
private fun SwitchModeIcon(isCustomMode: MutableState<Boolean>) {
    Icon(imageVector = if (isCustomMode.isCustomMode) Icons.Default.Casino else Icons.Default.Numbers, contentDescription = "Switch Mode", tint = survivalAmber)
}





@Suppress("FunctionName")
private fun LazyListScope.diceSidesItems(diceSides: MutableIntState) {
    val dieTypesList = listOf(4, 6, 8, 10, 12, 20, 100)
    items(dieTypesList) { side ->
        Card(onClick = {
            diceSides.intValue = side
        }, colors = CardDefaults.cardColors(containerColor = if (diceSides.sidesValue == side) survivalAmber else Color(0xFF334155))) {
            Text("D$side", fontWeight = FontWeight.Black, color = Color.White, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
        }
    }
}

// Picking a dice count also pre-rolls that many dice for the preview.
@Suppress("FunctionName")
private fun selectDiceCount(
    count: Int,
    diceCount: MutableIntState,
    diceSides: MutableIntState,
    currentDiceResults: MutableState<List<Int>>
) {
    setDiceCount(diceCount, count)
    setCurrentDiceResults(currentDiceResults, List(count) { Random.nextInt(1, diceSides.sidesValue + 1) })
}

@Suppress("FunctionName")
private fun decrementModifier(modifierValue: MutableIntState) { setModifierValue(modifierValue, modifierValue.modValue - 1) }

@Suppress("FunctionName")
private fun incrementModifier(modifierValue: MutableIntState) { setModifierValue(modifierValue, modifierValue.modValue + 1) }

@Suppress("FunctionName")
private fun setCustomMinFromText(customMin: MutableIntState, text: String) { setCustomMin(customMin, text.toIntOrNull() ?: 1) }

@Suppress("FunctionName")
private fun setCustomMaxFromText(customMax: MutableIntState, text: String) { setCustomMax(customMax, text.toIntOrNull() ?: 100) }

@Suppress("LongParameterList")
private fun onRollClick(
    scope: CoroutineScope,
    isRolling: MutableState<Boolean>,
    diceCount: MutableIntState,
    diceSides: MutableIntState,
    toneGenerator: ToneGenerator?,
    history: SnapshotStateList<DiceRollRecord>,
    rollProgress: Animatable<Float, AnimationVector1D>,
    isCustomMode: MutableState<Boolean>,
    customMin: MutableIntState,
    customMax: MutableIntState,
    customResult: MutableState<Int?>,
    currentDiceResults: MutableState<List<Int>>,
    vibrator: Vibrator,
    modifierValue: MutableIntState
) {
    scope.rollDice(isRolling, diceCount, diceSides, toneGenerator, history, rollProgress, isCustomMode, customMin, customMax, customResult, currentDiceResults, vibrator, modifierValue)
}
