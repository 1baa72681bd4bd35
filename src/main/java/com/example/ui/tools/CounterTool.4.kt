package com.example.ui.tools

import android.media.ToneGenerator
import android.os.Vibrator
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.survivalAmber
import com.example.ui.theme.tacticalBorder

@Composable
fun ColumnScope.CounterHistory(history: SnapshotStateList<Long>) {
    LazyColumn(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
        // Shows at most the first ten history entries
        itemsIndexed(history.take(10)) { _, item ->
            Text(
                text = "Recorded Tally: $item",
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(vertical = 2.dp)
            )
        }
    }
}

/**
 * This only hides the dialog. The count and history are left unchanged.
 */
fun dismissResetDialog(isResetDialogShown: MutableState<Boolean>) {
    isResetDialogShown.value = false
}

@Composable
fun ResetWarningText(count: Long) {
    // The warning shows the count passed in, which is the value a reset would discard.
    Text(
        text = "Are you sure you want to reset the tally counter to zero? Current count is $count.",
        color = Color.LightGray
    )
}

@Composable
fun ResetButton(
    vibrator: Vibrator?,
    beepGenerator: ToneGenerator?,
    history: SnapshotStateList<Long>,
    count: MutableLongState,
    isResetDialogShown: androidx.compose.runtime.MutableState<Boolean>,
    isVibrationEnabled: androidx.compose.runtime.MutableState<Boolean>,
    isSoundEnabled: androidx.compose.runtime.MutableState<Boolean>
) {
    // Count and history are cleared in the same click that closes the dialog, and feedback fires
    // only after the state is reset.
    TextButton(onClick = {
        count.longValue = 0L
        history.clear()
        isResetDialogShown.value = false
        triggerFeedback(vibrator, beepGenerator, isVibrationEnabled, isSoundEnabled, false)
    }) {
        Text("Yes, Reset", color = Color(0xFFFF6B6B))
    }
}

@Composable
fun CancelButton(isResetDialogShown: androidx.compose.runtime.MutableState<Boolean>) {
    TextButton(onClick = { isResetDialogShown.value = false }) {
        Text("Cancel", color = survivalAmber)
    }
}

fun dismissTargetDialog(isTargetDialogShown: MutableState<Boolean>) {
    isTargetDialogShown.value = false
}

@Composable
fun CounterTargetInput(tempTargetInput: androidx.compose.runtime.MutableState<String>) {
    Column {
        Text(text = "Enter target number of counts:", color = Color.LightGray, fontSize = 13.sp)
        Spacer(modifier = Modifier.height(8.dp))
        // Each edit drops every non-digit character, such as a minus sign or pasted spaces, so the
        // stored text is always empty or all digits.
        OutlinedTextField(
            value = tempTargetInput.value,
            onValueChange = { inputValue ->
                tempTargetInput.value = inputValue.filter { char -> char.isDigit() }
            },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = survivalAmber,
                unfocusedBorderColor = tacticalBorder
            )
        )
    }
}

@Composable
fun ConfirmButton(
    tempTargetInput: androidx.compose.runtime.MutableState<String>,
    counterTarget: MutableState<Long?>,
    isTargetDialogShown: androidx.compose.runtime.MutableState<Boolean>
) {
    // An empty field, or more digits than a Long can hold, parses to null, which clears the target
    // rather than keeping the old one. The field holds only digits, so a negative target can't be
    // entered, but "0" can.
    TextButton(onClick = {
        counterTarget.value = tempTargetInput.value.toLongOrNull()
        isTargetDialogShown.value = false
    }) {
        Text("Confirm", color = survivalAmber)
    }
}
