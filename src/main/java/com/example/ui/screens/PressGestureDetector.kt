/*
 * Reports each press as a start callback followed by an end callback.
 */
package com.example.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectPressGestures(
    onPressStart: () -> Unit,
    onPressEnd: () -> Unit
) {
    // onPressEnd runs whether the pointer lifts or the gesture is cancelled, because
    // tryAwaitRelease's result is not checked.
    detectTapGestures(
        onPress = {
            onPressStart()
            tryAwaitRelease()
            onPressEnd()
        }
    )
}
