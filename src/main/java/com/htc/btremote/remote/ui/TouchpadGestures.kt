/*
 * Turns one touch sequence into mouse events. One-finger drags become throttled,
 * sensitivity-scaled moves; two-finger drags become stepped vertical or horizontal scrolls; short,
 * still touches become a left or right click. The caller owns accDx, accDy and lastSendTime, so
 * the send clock outlives each call, while accDx and accDy are zeroed when every new touch starts.
 */
package com.htc.btremote.remote.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUp
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.sqrt

internal suspend fun AwaitPointerEventScope.touchpadGestures(
    accDx: Ref.FloatRef,
    accDy: Ref.FloatRef,
    sensitivity: Float,
    onMove: (Int, Int) -> Unit,
    onClick: () -> Unit,
    onRightClick: () -> Unit,
    onScroll: (Int) -> Unit,
    onHScroll: (Int) -> Unit,
    lastSendTime: Ref.LongRef,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var prevPos = down.position
    var trackedId = down.id
    val gestureStart = System.currentTimeMillis()
    // Set once two pointers appear before the movement threshold is crossed and never cleared, so
    // a drag that already moved stays a one-finger move.
    var isMultiTouch = false
    // 滚动方向锁定：0 = 未确定，1 = 纵向，2 = 横向
    var scrollAxis = 0
    var hasMoved = false
    var totalScrollDy = 0f
    var totalHScrollDx = 0f
    var totalDx = 0f
    var totalDy = 0f
    accDx.element = 0f
    accDy.element = 0f

    while (true) {
        val event = awaitPointerEvent()
        val pressedCount = event.changes.size

        if (pressedCount >= 2 && !hasMoved) isMultiTouch = true
        // The gesture ends when no changes remain or every pointer in the event has just lifted.
        if (pressedCount == 0 || event.changes.all { it.changedToUp() }) break
        val change = event.changes.firstOrNull { it.pressed } ?: continue
        // When the tracked finger lifts, tracking moves on from the next finger's own position,
        // so the gap between the fingers is not read as motion.
        if (change.id != trackedId) { trackedId = change.id; prevPos = change.position }

        if (isMultiTouch && pressedCount >= 2) {
            val dx = change.position.x - prevPos.x
            val dy = change.position.y - prevPos.y
            totalScrollDy += dy
            totalHScrollDx += dx

            if (scrollAxis == 0) {
                // The axis locks once one total passes 8px and exceeds the other; for example dy
                // 10 and dx 4 locks vertical until the gesture ends.
                if (abs(totalScrollDy) > 8f && abs(totalScrollDy) > abs(totalHScrollDx)) scrollAxis = 1
                else if (abs(totalHScrollDx) > 8f && abs(totalHScrollDx) > abs(totalScrollDy)) scrollAxis = 2
            }

            if (scrollAxis == 1) {
                // Each 30px is one step, sent negated; toInt truncates toward zero, so a total of
                // 65 sends -2 and keeps 5px for later.
                val steps = (totalScrollDy / 30f).toInt()
                if (steps != 0) { onScroll(-steps); totalScrollDy -= steps * 30f }
            } else if (scrollAxis == 2) {
                val steps = (totalHScrollDx / 30f).toInt()
                if (steps != 0) { onHScroll(-steps); totalHScrollDx -= steps * 30f }
            }
            prevPos = change.position
        } else if (!isMultiTouch) {
            val dx = change.position.x - prevPos.x
            val dy = change.position.y - prevPos.y
            totalDx += dx
            totalDy += dy
            accDx.element += dx
            accDy.element += dy
            prevPos = change.position
            // Motion accumulates from the first event, but nothing is sent until either total
            // passes 20px.
            if (!hasMoved && (abs(totalDx) > 20f || abs(totalDy) > 20f)) hasMoved = true

            if (hasMoved) {
                val now = System.currentTimeMillis()
                // Sends at most once per 33ms; a scaled delta that truncates to zero leaves the
                // accumulators and clock untouched, so slow motion still adds up.
                if (now - lastSendTime.element >= 33L) {
                    val intDx = (accDx.element * sensitivity).toInt()
                    val intDy = (accDy.element * sensitivity).toInt()
                    if (intDx != 0 || intDy != 0) {
                        onMove(intDx, intDy)
                        accDx.element = 0f; accDy.element = 0f
                        lastSendTime.element = now
                    }
                }
            }
        }
    }

    // Flushes motion the throttle held back.
    if (!isMultiTouch && hasMoved) {
        val intDx = (accDx.element * sensitivity).toInt()
        val intDy = (accDy.element * sensitivity).toInt()
        if (intDx != 0 || intDy != 0) { onMove(intDx, intDy) }
    }

    val elapsed = System.currentTimeMillis() - gestureStart
    val totalMovement = sqrt(totalDx * totalDx + totalDy * totalDy)
    // A tap is under 200ms and under 20px. In two-finger mode totalDx/totalDy hold only the motion
    // from before the second finger, so a two-finger touch that locked a scroll axis is no tap.
    if (elapsed < 200 && totalMovement < 20f && scrollAxis == 0) {
        if (isMultiTouch) onRightClick() else onClick()
    }
}
