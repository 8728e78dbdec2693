package com.htc.btremote.remote.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Keeps the OK key marked as pressed until the press is released or cancelled. */
internal suspend fun PressGestureScope.handleDPadPress(
    okPressed: MutableState<Boolean>,
    offset: Offset,
) {
    okPressed.value = true
    // The finally block clears the flag whether the press ends in release or cancellation.
    try {
        awaitRelease()
    } finally {
        okPressed.value = false
    }
}
