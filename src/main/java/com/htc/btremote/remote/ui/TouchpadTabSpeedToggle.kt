/*
 * Flips showSpeedBar each time a press ends with the pointer lifting; a cancelled press leaves it
 * unchanged.
 */
package com.htc.btremote.remote.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.touchpadTabSpeedToggle(
    showSpeedBar: MutableState<Boolean>,
) {
    awaitFirstDown(requireUnconsumed = false)
    val upChange = waitForUpOrCancellation()
    if (upChange != null) {
        showSpeedBar.value = !showSpeedBar.value
    }
}
