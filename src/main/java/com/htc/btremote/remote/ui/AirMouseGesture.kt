/*
 * Turns one touch on the Air Mouse surface into a back command, a click, or nothing. It marks
 * touching and calls onMouseDown on press, follows the first pointer until all pointers lift, then
 * calls onMouseUp before judging total travel and time.
 */
package com.htc.btremote.remote.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUp

import com.htc.btremote.common.RemoteCommand

/**
 * Gesto tactil sobre la superficie de Air Mouse.
 *
 * Detecta swipes horizontales (back) o taps (clic)
 * y ofrece retroalimentacion haptica al tocar y al hacer swipe.
 */
internal suspend fun AwaitPointerEventScope.awaitMouseGesture(
    haptic: HapticFeedback,
    onMouseDown: () -> Unit,
    onMouseUp: () -> Unit,
    swipeThresholdPx: Float,
    onCommand: (RemoteCommand) -> Unit,
    onMouseClick: () -> Unit,
    isTouching: MutableState<Boolean>
) {
    // Accepts the press even if another handler already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false)
    isTouching.value = true
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    onMouseDown()

    val startPosition = down.position
    val startTime = System.currentTimeMillis()
    var lastPosition = startPosition

    while (true) {
        val event = awaitPointerEvent()
        // Only the first pointer's position counts toward travel.
        val change = event.changes.firstOrNull()
        if (change != null) {
            lastPosition = change.position
        }
        if (event.changes.all { it.changedToUp() }) break
    }

    val deltaX = lastPosition.x - startPosition.x
    val deltaY = lastPosition.y - startPosition.y
    val duration = System.currentTimeMillis() - startTime

    onMouseUp()

    // Swipe horizontal = back; con retroalimentacion haptica
    if (kotlin.math.abs(deltaX) > swipeThresholdPx && kotlin.math.abs(deltaX) > kotlin.math.abs(deltaY) * 1.5f) {
        // Reached for mostly horizontal travel: with threshold 100, dx 120 and dy 60 pass, since
        // 120 exceeds both 100 and 1.5 × 60 = 90.
        onCommand(RemoteCommand.NAV_BACK)
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    }
    // Tap corto = clic
    else if (duration < 200 && kotlin.math.abs(deltaX) < 30 && kotlin.math.abs(deltaY) < 30) {
        // Reached only under 200 ms with under 30 px each way; any other drag ends with no
        // command.
        onMouseClick()
    }

    isTouching.value = false
}
