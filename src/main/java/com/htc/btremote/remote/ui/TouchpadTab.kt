/*
 * Builds a touchpad screen with three parts: a speed chip that shows or hides a sensitivity
 * slider, a large surface that turns finger motion into cursor moves, scroll steps and taps, and
 * two click buttons. The speed is read from SharedPreferences and passed to touchpadInput as a
 * multiplier. Because that pointerInput is keyed on the speed, any speed change restarts the
 * gesture coroutine. Taps on the chip and the buttons go through waitForUpOrCancellation, which
 * tells a finished release from a cancelled one. All output leaves through the caller's callbacks.
 */
package com.htc.btremote.remote.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mouse
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.htc.btremote.remote.R
import com.htc.btremote.remote.ui.theme.LocalThemeState
import kotlin.math.abs

/**
 * Key for the stored speed in the "touchpad" preferences file. SPEED_DEFAULT applies when nothing
 * has been stored yet.
 */
private const val SPEED_PREF_KEY = "touchpad_speed"
private const val SPEED_DEFAULT = 1.5f

/**
 * Shortest gap between two onMove calls. 33 ms allows about 30 sends per second, and motion that
 * arrives in between builds up in the pending deltas.
 */
private const val THROTTLE_MS = 33L
/**
 * A touch counts as a tap only if it is shorter than this and the summed travel on each axis stays
 * under TAP_SLOP_PX.
 */
private const val TAP_TIMEOUT_MS = 200L
private const val TAP_SLOP_PX = 20f
/**
 * Finger travel, in pixels, that makes one scroll unit. For example, 75 px of travel gives 2 units
 * and leaves 15 px carried over.
 */
private const val SCROLL_STEP_PX = 30f
/**
 * Distance the two-finger travel must cover before the scroll commits to one axis.
 */
private const val AXIS_LOCK_SLOP_PX = 8f

/**
 * Touchpad taps and button presses give the same haptic pulse and call the same onMouseClick and
 * onMouseRightClick, so both paths act the same.
 */
@Composable
fun TouchpadTab(
    onMouseMove: (Int, Int) -> Unit,
    onMouseClick: () -> Unit,
    onMouseRightClick: () -> Unit,
    onMouseScroll: (Int) -> Unit,
    onHScroll: (Int) -> Unit = {},
    onMouseDown: () -> Unit,
    onMouseUp: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    val isDark = LocalThemeState.current.isDark
    val context = LocalContext.current
    // Remembered so the preferences lookup runs once for as long as the composable stays in the
    // composition.
    val prefs = remember { context.getSharedPreferences("touchpad", android.content.Context.MODE_PRIVATE) }
    // The speed changes on every slider movement, but it is written back to prefs only when the
    // drag finishes.
    var speed by remember { mutableStateOf(prefs.getFloat(SPEED_PREF_KEY, SPEED_DEFAULT)) }

    // Whether the speed slider is visible
    var showSpeedBar by remember { mutableStateOf(false) }

    // Each surface colour picks a dark or light variant from the theme state. The accent colour is
    // the same in both themes.
    val surfaceColor = if (isDark) Color(0xFF22262B) else Color(0xFFE8EBF0)
    val borderColor  = if (isDark) Color(0xFF3A3F46) else Color(0xFFCDD1D8)
    val btnBg        = if (isDark) Color(0xFF2E3238) else Color(0xFFDDE0E6)
    val btnBgPressed = if (isDark) Color(0xFF42474D) else Color(0xFFC5C9D0)
    val labelColor   = if (isDark) Color(0xFF8C9198) else Color(0xFF6B7075)
    val iconColor    = if (isDark) Color(0xFF5A5F66) else Color(0xFF9EA3A8)
    val accentColor  = Color(0xFF4285F4)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Sensitivity row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The speed chip uses a raw gesture loop instead of a clickable. A press that ends in
            // a consumed change does not toggle the slider.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(btnBg)
                    .pointerInput(Unit) {
                        // Tapping the speed chip toggles the slider
                        awaitEachGesture {
                            awaitFirstDown()
                            // Null means the gesture was cancelled, so only a completed release
                            // flips the visibility.
                            if (waitForUpOrCancellation() != null) {
                                showSpeedBar = !showSpeedBar
                            }
                        }
                    }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.Speed, null, Modifier.size(16.dp), tint = labelColor)
                    // The label uses one decimal place, so 1.5 shows as "1.5x". String.format
                    // follows the default locale, so some locales show a comma instead of the
                    // point.
                    Text(
                        "%.1fx".format(speed),
                        color = labelColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            // Speed bar — only shown when showSpeedBar is true
            AnimatedVisibility(
                visible = showSpeedBar,
                enter = fadeIn() + slideInHorizontally(),
                exit = fadeOut() + slideOutHorizontally()
            ) {
                Row(
                    modifier = Modifier.padding(start = 10.dp).weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("\uD83D\uDC22", fontSize = 11.sp)
                    // 24 steps split the range 0.5..3 into 25 intervals of 0.1 each. Every snapped
                    // value therefore matches the one-decimal label.
                    Slider(
                        value = speed,
                        onValueChange = { speed = it },
                        modifier = Modifier.weight(1f),
                        valueRange = 0.5f..3f,
                        steps = 24,
                        onValueChangeFinished = {
                            prefs.edit().putFloat(SPEED_PREF_KEY, speed).apply()
                        },
                        colors = SliderDefaults.colors(
                            thumbColor = accentColor,
                            activeTrackColor = accentColor
                        )
                    )
                    Text("\uD83D\uDC07", fontSize = 11.sp)
                }
            }

            // Spacer fills the remaining width when the slider is hidden
            Spacer(Modifier.weight(if (showSpeedBar) 0.01f else 1f))
        }

        // The surface below takes all the height left over by the chip row, the button row and the
        // spacers, because its weight is 1f.
        Spacer(Modifier.height(6.dp))

        // Main touchpad surface
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(surfaceColor)
                .border(1.dp, borderColor, RoundedCornerShape(16.dp))
                .touchpadInput(
                    sensitivity = speed,
                    onMove = onMouseMove,
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onMouseClick()
                    },
                    onRightClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onMouseRightClick()
                    },
                    onScroll = onMouseScroll,
                    onHScroll = onHScroll,
                    onDragStart = onMouseDown,
                    onDragEnd = onMouseUp,
                ),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    Icons.Default.Mouse,
                    null,
                    Modifier.size(48.dp),
                    tint = iconColor.copy(alpha = 0.4f)
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(R.string.touchpad_hint),
                    color = iconColor.copy(alpha = 0.5f),
                    fontSize = 13.sp
                )
            }
        }

        // The button row has a fixed height of 56 dp. Each button takes half the width, less the
        // 12 dp gap.
        Spacer(Modifier.height(12.dp))

        // Left/Right click buttons
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Left click
            TouchpadButton(
                text = stringResource(R.string.touchpad_left_click),
                normalColor = btnBg,
                pressedColor = btnBgPressed,
                textColor = labelColor,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onMouseClick()
                },
            )

            // Right click
            TouchpadButton(
                text = stringResource(R.string.touchpad_right_click),
                normalColor = btnBg,
                pressedColor = btnBgPressed,
                textColor = labelColor,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onMouseRightClick()
                },
            )
        }

        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Shows a pressed colour while a finger is down. The click fires only when the release is not
 * cancelled.
 */
@Composable
private fun TouchpadButton(
    text: String,
    normalColor: Color,
    pressedColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    var isPressed by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (isPressed) pressedColor else normalColor)
            .pointerInput(Unit) {
                awaitEachGesture {
                    awaitFirstDown()
                    // The press colour is shown as soon as a finger lands, before it is known
                    // whether the gesture will finish.
                    isPressed = true
                    val up = waitForUpOrCancellation()
                    // The pressed state is cleared before onClick runs, whether the gesture ended
                    // in a release or a cancel.
                    isPressed = false
                    if (up != null) onClick()
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = textColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Waits until all pointers are released and returns the first [PointerInputChange],
 * or returns null if a change was consumed by another handler.
 */
private suspend fun AwaitPointerEventScope.waitForUpOrCancellation(): PointerInputChange? {
    // The loop returns only on an event where every change is up. Moving outside the bounds does
    // not end the wait; only consumption does.
    while (true) {
        val event = awaitPointerEvent()
        if (event.changes.all { it.changedToUp() }) {
            // The first change stands for the whole release. Callers check only whether the result
            // is null.
            return event.changes.first()
        }
        // The up check runs first, so an event that is both all-up and consumed still counts as a
        // release.
        if (event.changes.any { it.isConsumed }) {
            return null
        }
    }
}

// ---------------------------------------------------------------------------
// Touchpad gesture handling
// ---------------------------------------------------------------------------

private fun Modifier.touchpadInput(
    sensitivity: Float,
    onMove: (Int, Int) -> Unit,
    onClick: () -> Unit,
    onRightClick: () -> Unit,
    onScroll: (Int) -> Unit,
    onHScroll: (Int) -> Unit,
    onDragStart: () -> Unit,
    onDragEnd: () -> Unit,
): Modifier = this.pointerInput(sensitivity) {
    // These persist across gestures inside one pointerInput coroutine. A sub-pixel remainder left
    // when a finger lifts is added to the next gesture's motion. Changing the sensitivity restarts
    // the coroutine and resets all three to zero.
    var lastSendTime = 0L
    // Sub-pixel movement not yet sent
    var pendingDx    = 0f
    var pendingDy    = 0f

    awaitEachGesture {
        val down = awaitFirstDown()
        // Down and up timestamps give the tap duration. upTime starts equal to downTime and is
        // replaced when the last finger lifts.
        val downTime = down.uptimeMillis
        var upTime = downTime
        // These sum absolute deltas, so a back-and-forth wiggle counts toward the tap slop even
        // when the net motion is zero.
        var totalDx = 0f
        var totalDy = 0f
        var scrollAccumY = 0f
        var scrollAccumX = 0f
        // Once set, this stays true for the rest of the gesture. After a second finger has
        // touched, lifting down to one finger no longer moves the cursor.
        var twoFingerMode = false
        var isHScroll = false  // true = horizontal committed, false = vertical committed
        var axisLocked = false

        while (true) {
            val event = awaitPointerEvent()
            val pressed = event.changes.filter { it.pressed }
            // The gesture ends when no pointer is pressed. The release time is taken from the
            // first change in that event.
            if (pressed.isEmpty()) {
                upTime = event.changes.first().uptimeMillis
                break
            }

            if (pressed.size >= 2) {
                // Two-finger scroll, locked to the first axis that passes the slop
                twoFingerMode = true
                // Only the first pressed pointer's delta drives the scroll. The other fingers are
                // ignored apart from being counted.
                val change = pressed.first()
                scrollAccumY += change.position.y - change.previousPosition.y
                scrollAccumX += change.position.x - change.previousPosition.x

                if (!axisLocked) {
                    when {
                        // Vertical wins only if it passes the slop and is strictly larger. For
                        // example, Y=9 and X=10 locks horizontal, while Y=9 and X=3 locks
                        // vertical. After locking, the axis stays fixed for the rest of the
                        // gesture.
                        abs(scrollAccumY) > AXIS_LOCK_SLOP_PX && abs(scrollAccumY) > abs(scrollAccumX) -> {
                            axisLocked = true; isHScroll = false
                        }
                        abs(scrollAccumX) > AXIS_LOCK_SLOP_PX -> {
                            axisLocked = true; isHScroll = true
                        }
                    }
                }

                if (axisLocked) {
                    if (!isHScroll) {
                        // toInt truncates toward zero and the remainder is kept, so 75 px gives
                        // onScroll(-2) and keeps 15 px. Finger motion down, with positive y, sends
                        // a negative vertical scroll, while horizontal steps keep their sign.
                        val steps = (scrollAccumY / SCROLL_STEP_PX).toInt()
                        if (steps != 0) { onScroll(-steps); scrollAccumY -= steps * SCROLL_STEP_PX }
                    } else {
                        val steps = (scrollAccumX / SCROLL_STEP_PX).toInt()
                        if (steps != 0) { onHScroll(steps); scrollAccumX -= steps * SCROLL_STEP_PX }
                    }
                }
            } else if (!twoFingerMode) {
                val change = pressed.first()
                val dx = change.position.x - change.previousPosition.x
                val dy = change.position.y - change.previousPosition.y
                totalDx += abs(dx)
                totalDy += abs(dy)
                // Scaling happens before truncation, so fractions build up. For example, dx=0.8 at
                // speed 1.5 adds 1.2, which sends 1 and keeps 0.2.
                pendingDx += dx * sensitivity
                pendingDy += dy * sensitivity

                val now = change.uptimeMillis
                // lastSendTime moves forward only when something is actually sent, so a run of
                // zero-sized moves never pushes back the next send.
                if (now - lastSendTime >= THROTTLE_MS) {
                    val moveX = pendingDx.toInt()
                    val moveY = pendingDy.toInt()
                    if (moveX != 0 || moveY != 0) {
                        onMove(moveX, moveY)
                        pendingDx -= moveX
                        pendingDy -= moveY
                        lastSendTime = now
                    }
                }
            }

            // Every change is consumed on every event, including single-finger frames that fall
            // inside the throttle window.
            event.changes.forEach { it.consume() }
        }

        // A short touch that barely moved counts as a tap
        val isTap = upTime - downTime < TAP_TIMEOUT_MS && totalDx < TAP_SLOP_PX && totalDy < TAP_SLOP_PX
        if (isTap) {
            if (twoFingerMode) {
                // A two-finger touch that began scrolling, so an axis was locked, produces no
                // click even if it was short.
                if (!axisLocked) onRightClick()
            } else {
                onClick()
            }
        }
    }
}
