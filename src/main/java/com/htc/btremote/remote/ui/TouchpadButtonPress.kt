/*
 * Tracks one press: it sets isPressed on the first down and clears it on up or cancel. It calls
 * onClick only when the pointer really lifted.
 */
package com.htc.btremote.remote.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.touchpadButtonPress(
    onClick: () -> Unit,
    isPressed: MutableState<Boolean>,
) {
    awaitFirstDown(requireUnconsumed = false)
    isPressed.value = true
    val upChange = waitForUpOrCancellation()
    isPressed.value = false
    if (upChange != null) onClick()
}
