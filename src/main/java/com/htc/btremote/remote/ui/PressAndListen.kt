/*
 * Drives a voice capture from a press gesture. On press it gives long-press haptic feedback and
 * calls startListening with every state holder. It then suspends until the press is released or
 * cancelled. It calls stopListening only if voiceState still reads LISTENING. The same
 * MutableState objects are passed straight through, so the gesture and startListening share one
 * set of UI state.
 */
package com.htc.btremote.remote.ui

import android.content.Context
import android.content.Intent
import android.speech.SpeechRecognizer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.htc.btremote.common.RemoteCommand

/**
 * Must be called from a press gesture handler, because tryAwaitRelease needs the PressGestureScope
 * receiver; it returns only after the press ends.
 */
internal suspend fun PressGestureScope.pressAndListen(
    haptic: HapticFeedback,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    useInAppRecognizer: Boolean,
    hasPermission: MutableState<Boolean>,
    recognizer: SpeechRecognizer?,
    partialText: MutableState<String>,
    voiceState: MutableState<VoiceState>,
    store: VoiceLearningStore,
    onCommandMeta: (String) -> Unit,
    onCommand: (RemoteCommand) -> Unit,
    recognizedText: MutableState<String>,
    matchedLabel: MutableState<String>,
    suggestions: MutableState<List<VoiceCommandDef>>,
    showMovieHint: MutableState<Boolean>,
    movieQuery: MutableState<String>,
    context: Context,
    errorMsg: MutableState<String>,
    intentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) {
    // Feedback fires first, so the user feels the press before any capture begins.
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    startListening(
        permLauncher = permLauncher,
        useInAppRecognizer = useInAppRecognizer,
        hasPermission = hasPermission,
        recognizer = recognizer,
        partialText = partialText,
        voiceState = voiceState,
        store = store,
        onCommandMeta = onCommandMeta,
        onCommand = onCommand,
        haptic = haptic,
        recognizedText = recognizedText,
        matchedLabel = matchedLabel,
        suggestions = suggestions,
        showMovieHint = showMovieHint,
        movieQuery = movieQuery,
        context = context,
        errorMsg = errorMsg,
        intentLauncher = intentLauncher
    )
    // Suspends until the finger lifts or the press is cancelled; either ends the capture.
    tryAwaitRelease()
    // Skip the stop when the state already left LISTENING, because a result or error may have
    // ended the capture first.
    if (voiceState.value == VoiceState.LISTENING) {
        // recognizer may be null here; it is handed to stopListening as is.
        stopListening(recognizer)
    }
}
