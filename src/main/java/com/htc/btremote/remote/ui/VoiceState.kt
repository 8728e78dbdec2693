/*
 * Stages of a voice capture, from idle through listening to its outcome.
 */
package com.htc.btremote.remote.ui

internal enum class VoiceState {
    IDLE,
    LISTENING,
    MATCHED,
    UNMATCHED,
    ERROR,
    NO_PERMISSION
}
