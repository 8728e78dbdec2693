package com.htc.btremote.remote.ui

import android.content.Context
import android.content.Intent
import android.speech.SpeechRecognizer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.htc.btremote.common.RemoteCommand

// PLACEHOLDER: replaced by its issue
internal fun startListening(
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    useInAppRecognizer: Boolean,
    hasPermission: MutableState<Boolean>,
    recognizer: SpeechRecognizer?,
    partialText: MutableState<String>,
    voiceState: MutableState<VoiceState>,
    store: VoiceLearningStore,
    onCommandMeta: (String) -> Unit,
    onCommand: (RemoteCommand) -> Unit,
    haptic: HapticFeedback,
    recognizedText: MutableState<String>,
    matchedLabel: MutableState<String>,
    suggestions: MutableState<List<VoiceCommandDef>>,
    showMovieHint: MutableState<Boolean>,
    movieQuery: MutableState<String>,
    context: Context,
    errorMsg: MutableState<String>,
    intentLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) {}

internal fun stopListening(recognizer: SpeechRecognizer?) {}

@androidx.compose.runtime.Composable
fun VoiceTab(
    onCommand: (RemoteCommand) -> Unit,
    onCommandMeta: (String) -> Unit,
    onText: (String) -> Unit,
    onSearchMovie: (String) -> Unit,
) {}
