/*
 * Turns gyroscope readings into cursor movement and a touch area into clicks, drags and navigation
 * commands for one Compose screen. While the air mouse is on, a sensor listener smooths each
 * reading and subtracts a horizontal zero point. It then applies a dead zone and the speed factor,
 * sends throttled deltas through onMouseMove, and stores the same deltas in state that the canvas
 * draws as an offset crosshair. The filter values, calibration offset and last send time live in
 * remembered one-element arrays, so the listener and the start and calibrate buttons share them
 * without triggering recomposition. The touch area runs its own gesture loop, independent of the
 * sensor, and settles each gesture as a hold, a swipe or a tap when the finger lifts.
 */
package com.htc.btremote.remote.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Mouse
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.htc.btremote.common.RemoteCommand
import com.htc.btremote.remote.R
import com.htc.btremote.remote.ui.theme.LocalThemeState
import kotlin.math.abs

/**
 * The speed factor is kept in a private SharedPreferences file under this key, and the default
 * applies until the slider is first moved.
 */
private const val PREF_NAME = "airmouse"
private const val PREF_SPEED = "airmouse_speed"
private const val SPEED_DEFAULT = 1.5f

/**
 * A filtered rate on an axis whose magnitude is below this value yields exactly zero movement on
 * that axis, so the throttle check can skip sending entirely when the device is at rest.
 */
private const val DEADZONE = 0.03f
/**
 * Converts a filtered rate into a pixel delta together with the speed factor; for example, a rate
 * of 0.2 at speed 1.5 gives 0.2 * 15 * 1.5 = 4.5.
 */
private const val BASE_SCALE = 15f
private const val ALPHA = 0.8f
private const val THROTTLE_MS = 33L
/**
 * Minimum finger travel, converted to pixels inside the pointer handler, for a release to count as
 * a swipe rather than a tap.
 */
private const val SWIPE_THRESHOLD_DP = 80

/**
 * Air Mouse tab — gyroscope-based pointer control.
 *
 * Uses [SensorManager.SENSOR_DELAY_GAME] for low-latency readings. Applies a low-pass filter
 * with [ALPHA] = 0.8 to smooth hand jitter. Throttles outgoing moves to ~30Hz ([THROTTLE_MS]).
 *
 * Sensor listener is only registered while the air mouse is active and is cleaned up via
 * [DisposableEffect] when the toggle changes or the tab leaves composition.
 *
 * @param onMouseMove Callback with (x, y) cursor deltas.
 * @param onMouseClick Left click callback (touchpad tap).
 * @param onMouseDown Press callback for touchpad hold.
 * @param onMouseUp Release callback for touchpad hold.
 * @param onCommand Command dispatch callback for swipe navigation commands.
 */
@Composable
fun AirMouseTab(
    onMouseMove: (Int, Int) -> Unit,
    onMouseClick: () -> Unit,
    onMouseDown: () -> Unit,
    onMouseUp: () -> Unit,
    onCommand: (RemoteCommand) -> Unit,
) {
    val isDark = LocalThemeState.current.isDark
    val hapticFeedback = LocalHapticFeedback.current
    val context = LocalContext.current
    // The preferences are remembered, so the lookup runs once while this composable stays in
    // composition.
    val prefs = remember { context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE) }
    // This is kept as a state object rather than a plain value because the sensor listener reads
    // floatValue on each event.
    val speed = remember { mutableFloatStateOf(prefs.getFloat(PREF_SPEED, SPEED_DEFAULT)) }

    val sensorManager = remember { context.getSystemService(Context.SENSOR_SERVICE) as SensorManager }
    // This is null on devices without a gyroscope; in that case the start toggle does nothing and
    // the canvas is replaced by a message.
    val gyroscope = remember { sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) }

    var isActive by remember { mutableStateOf(false) }
    var isTouching by remember { mutableStateOf(false) }

    // Holds the latest computed deltas as state, so the canvas redraws on each sensor event; both
    // are reset to zero on stop and on recalibration.
    val targetX = remember { mutableFloatStateOf(0f) }
    val targetY = remember { mutableFloatStateOf(0f) }

    // Plain arrays are written on every sensor event without scheduling recomposition, and the
    // listener and both button handlers read and write the same storage.
    val smoothedX = remember { floatArrayOf(0f) }
    val smoothedY = remember { floatArrayOf(0f) }
    val smoothedZ = remember { floatArrayOf(0f) }
    val calibZ = remember { floatArrayOf(0f) }
    // Starts at 0, so the first nonzero move after starting is sent at once.
    val lastSendTime = remember { longArrayOf(0L) }

    // Because speed is a key, every slider change unregisters the listener and registers a new
    // one; the filter values survive because they are remembered outside the effect.
    DisposableEffect(isActive, speed.floatValue) {
        if (isActive && gyroscope != null) {
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    // With the previous value at 0 and two readings of 1.0 in a row, the filtered
                    // value becomes 0.2 and then 0.36.
                    smoothedX[0] = ALPHA * smoothedX[0] + (1 - ALPHA) * event.values[0]
                    smoothedY[0] = ALPHA * smoothedY[0] + (1 - ALPHA) * event.values[1]
                    smoothedZ[0] = ALPHA * smoothedZ[0] + (1 - ALPHA) * event.values[2]

                    // Yaw and roll steer horizontally, pitch steers vertically
                    val rawX = -(smoothedZ[0] + smoothedY[0] - calibZ[0])
                    // Only the horizontal axis subtracts calibZ, so recalibration re-zeroes
                    // horizontal drift but not vertical drift.
                    val rawY = -smoothedX[0]
                    // The dead zone is applied to each axis separately, before scaling, so a small
                    // reading on one axis does not block movement on the other.
                    val moveX = if (abs(rawX) < DEADZONE) 0f else rawX * BASE_SCALE * speed.floatValue
                    val moveY = if (abs(rawY) < DEADZONE) 0f else rawY * BASE_SCALE * speed.floatValue

                    targetX.floatValue = moveX
                    targetY.floatValue = moveY

                    // The time slot is used up only when a move is actually sent, so readings
                    // inside the dead zone do not delay the next send.
                    val now = System.currentTimeMillis()
                    if ((moveX != 0f || moveY != 0f) && now - lastSendTime[0] >= THROTTLE_MS) {
                        lastSendTime[0] = now
                        // toInt truncates toward zero, so 4.5 is sent as 4 and -4.5 as -4.
                        onMouseMove(moveX.toInt(), moveY.toInt())
                    }
                }

                // Accuracy changes are ignored; only the rate values drive movement.
                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
            }
            sensorManager.registerListener(listener, gyroscope, SensorManager.SENSOR_DELAY_GAME)
            onDispose {
                sensorManager.unregisterListener(listener)
            }
        } else {
            // Every branch of a DisposableEffect must return a dispose result, so the inactive
            // branch returns one that does nothing.
            onDispose {}
        }
    }

    // These surface colours switch with the theme; the accent colours below are the same in both
    // themes.
    val surfaceLow = if (isDark) Color(0xFF22262B) else Color(0xFFE8EBF0)
    val outlineColor = if (isDark) Color(0xFF3A3F46) else Color(0xFFCDD1D8)
    val containerHigh = if (isDark) Color(0xFF2E3238) else Color(0xFFDDE0E6)
    val onContainerColor = if (isDark) Color(0xFF8C9198) else Color(0xFF6B7075)
    val hintColor = if (isDark) Color(0xFF5A5F66) else Color(0xFF9EA3A8)
    val primaryColor = Color(0xFF4285F4)
    val activeColor = Color(0xFF4CAF50)
    val onTouchingColor = Color(0xFFFF9800)
    // Touching takes priority, so the crosshair shows the touch colour even while the air mouse is
    // active.
    val indicatorColor = when {
        isTouching -> onTouchingColor
        isActive -> primaryColor
        else -> hintColor
    }

    // Stopping clears the filters and calibration, so the next start begins from zero instead of
    // stale smoothed values. The change to isActive re-runs the effect, which unregisters the
    // listener.
    val startStopToggle = {
        if (gyroscope != null) {
            isActive = !isActive
            if (!isActive) {
                smoothedX[0] = 0f
                smoothedY[0] = 0f
                smoothedZ[0] = 0f
                calibZ[0] = 0f
                targetX.floatValue = 0f
                targetY.floatValue = 0f
            }
            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }

    // Takes the current horizontal reading (yaw + roll) as the new zero, so a steady drift stops
    // moving the cursor, and zeroes the pitch filter and the drawn offset while the listener stays
    // registered.
    val recalibrate = {
        targetX.floatValue = 0f
        targetY.floatValue = 0f
        smoothedX[0] = 0f
        calibZ[0] = smoothedZ[0] + smoothedY[0]
        hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
    }

    // From top to bottom come the control row, the speed row and the touch area, which fills the
    // remaining height through its weight.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (isActive) activeColor.copy(alpha = 0.15f) else containerHigh)
                    .clickable { startStopToggle() }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = if (isActive) Icons.Default.Pause else Icons.Default.Mouse,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = if (isActive) activeColor else onContainerColor,
                    )
                    Text(
                        text = stringResource(if (isActive) R.string.airmouse_active else R.string.airmouse_start),
                        color = if (isActive) activeColor else onContainerColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }

            // This weighted spacer pushes the calibrate button to the far end of the row.
            Spacer(Modifier.weight(1f))

            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(containerHigh)
                    .clickable { recalibrate() }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Default.GpsFixed,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = onContainerColor,
                    )
                    Text(
                        text = stringResource(R.string.airmouse_calibrate),
                        color = onContainerColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }

        Spacer(Modifier.height(6.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(
                imageVector = Icons.Default.Speed,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = hintColor,
            )
            // Each value change writes the preference asynchronously through apply and, through
            // the effect key, registers the listener again; the range limits the factor to between
            // 0.5 and 3.
            Slider(
                value = speed.floatValue,
                onValueChange = {
                    speed.floatValue = it
                    prefs.edit().putFloat(PREF_SPEED, it).apply()
                },
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
                valueRange = 0.5f..3f,
                colors = SliderDefaults.colors(
                    thumbColor = primaryColor,
                    activeTrackColor = primaryColor,
                    inactiveTrackColor = hintColor.copy(alpha = 0.3f),
                ),
            )
            // Shows one decimal place using the default locale, for example "1.5x".
            Text(
                text = "%.1fx".format(speed.floatValue),
                color = onContainerColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        Spacer(Modifier.height(6.dp))

        // Touchpad area — tap to click, hold to drag, swipe for nav commands
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(surfaceLow)
                .border(
                    width = if (isTouching) 2.dp else 1.dp,
                    color = if (isTouching) onTouchingColor else outlineColor,
                    shape = RoundedCornerShape(16.dp),
                )
                .pointerInput(Unit) {
                    // The block is keyed on Unit, so this gesture coroutine keeps running across
                    // recompositions, and the pixel threshold is computed once per block.
                    val swipeThresholdPx = SWIPE_THRESHOLD_DP.dp.toPx()
                    awaitEachGesture {
                        // Every gesture starts at the first down event, which marks the area as
                        // touched and gives a light haptic tick.
                        val down = awaitFirstDown()
                        isTouching = true
                        hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)

                        var position = down.position
                        var isHolding = false

                        do {
                            val event = awaitPointerEvent()
                            // Only the pointer that went down first is tracked; if its change is
                            // missing from an event, the loop ends and the last seen position
                            // counts as the release point.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            position = change.position
                            // A finger resting in place past the long-press timeout starts a drag
                            if (!isHolding &&
                                (position - down.position).getDistance() < viewConfiguration.touchSlop &&
                                change.uptimeMillis - down.uptimeMillis > viewConfiguration.longPressTimeoutMillis
                            ) {
                                isHolding = true
                                onMouseDown()
                            }
                            // Consuming each change keeps other handlers from acting on the same
                            // movement.
                            change.consume()
                        } while (change.pressed)

                        isTouching = false

                        // Only the total displacement from the down point to the last position
                        // decides what happens on release; the path in between is not used.
                        val dx = position.x - down.position.x
                        val dy = position.y - down.position.y
                        // Order matters here: a hold always ends with onMouseUp however far the
                        // finger moved, and horizontal wins a tie. With a 200-pixel threshold, dx
                        // 250 and dy -250 gives NAV_RIGHT, dx -30 and dy -250 gives NAV_UP, and dx
                        // 10 and dy 10 gives a click.
                        when {
                            isHolding -> onMouseUp()
                            abs(dx) > swipeThresholdPx && abs(dx) >= abs(dy) ->
                                onCommand(if (dx > 0) RemoteCommand.NAV_RIGHT else RemoteCommand.NAV_LEFT)
                            abs(dy) > swipeThresholdPx ->
                                onCommand(if (dy > 0) RemoteCommand.NAV_DOWN else RemoteCommand.NAV_UP)
                            else -> onMouseClick()
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // Without a gyroscope only the message is shown, but the touch area still handles
            // taps, holds and swipes.
            if (gyroscope == null) {
                Text(
                    text = stringResource(R.string.airmouse_no_gyroscope),
                    color = hintColor,
                    fontSize = 14.sp,
                )
            } else {
                // The crosshair is offset from the centre by the latest delta, not by an
                // accumulated position, so it returns to the centre when the device is still. Its
                // arm length is 6% of the shorter side: a 400 by 600 area gives 24-pixel arms and
                // a halo radius of 43.2.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val midX = size.width / 2
                    val midY = size.height / 2
                    val cursorSize = minOf(size.width, size.height) * 0.06f

                    drawLine(
                        color = indicatorColor.copy(alpha = 0.2f),
                        start = Offset(midX, 0f),
                        end = Offset(midX, size.height),
                        strokeWidth = 1f,
                    )
                    drawLine(
                        color = indicatorColor.copy(alpha = 0.2f),
                        start = Offset(0f, midY),
                        end = Offset(size.width, midY),
                        strokeWidth = 1f,
                    )

                    val px = midX + targetX.floatValue
                    val py = midY + targetY.floatValue

                    // The line from the centre is drawn only while active; after stopping, the
                    // targets are zero, so the crosshair sits at the centre anyway.
                    if (isActive) {
                        drawLine(
                            color = indicatorColor.copy(alpha = 0.15f),
                            start = Offset(midX, midY),
                            end = Offset(px, py),
                            strokeWidth = 2f,
                            cap = StrokeCap.Round,
                        )
                    }

                    drawLine(
                        color = indicatorColor,
                        start = Offset(px - cursorSize, py),
                        end = Offset(px + cursorSize, py),
                        strokeWidth = 2.5f,
                        cap = StrokeCap.Round,
                    )
                    drawLine(
                        color = indicatorColor,
                        start = Offset(px, py - cursorSize),
                        end = Offset(px, py + cursorSize),
                        strokeWidth = 2.5f,
                        cap = StrokeCap.Round,
                    )
                    drawCircle(
                        color = indicatorColor.copy(alpha = 0.3f),
                        radius = cursorSize * 1.8f,
                        center = Offset(px, py),
                    )
                }

                // The hint text sits over the canvas only while the air mouse is off.
                if (!isActive) {
                    Text(
                        text = stringResource(R.string.airmouse_hint),
                        color = hintColor,
                        fontSize = 13.sp,
                    )
                }
            }
        }

        Spacer(Modifier.height(8.dp))
    }
}
