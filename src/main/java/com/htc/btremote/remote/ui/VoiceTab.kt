/*
 * Turns spoken text into remote commands and draws the voice tab that captures it. startListening
 * runs one capture through either the in-app SpeechRecognizer or the system recognizer activity,
 * and both paths end in handleVoiceText. handleVoiceText asks matchVoiceCommand for a learned or
 * keyword match and sends it through the onCommandMeta and onCommand callbacks, meta first. With
 * no match, suggestVoiceCommands ranks table entries by how often each was picked and by shared
 * words, and a picked suggestion is recorded in VoiceLearningStore so the learned lookup can catch
 * it later. VoiceTab creates a set of MutableState holders and passes them to every helper, and
 * the VoiceState value among them chooses what the result card shows.
 */
package com.htc.btremote.remote.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.htc.btremote.common.RemoteCommand
import com.htc.btremote.common.RemoteCommand.*
import com.htc.btremote.remote.R
import com.htc.btremote.remote.ui.theme.LocalThemeState

/**
 * Takes the label first so table rows read label-first, then passes keywords, command and label to
 * VoiceCommandDef in its own order. The fourth argument that the last four table entries pass is
 * not given here.
 */
private fun def(label: String, command: RemoteCommand, vararg keywords: String) =
    VoiceCommandDef(keywords.toList(), command, label)

/**
 * Keyword table, in the form [words] gives (lowercase, words split by single spaces). The longest
 * keyword found in the spoken words wins; on a tie the earlier entry wins.
 */
private val VOICE_COMMANDS = listOf(
    // Navigation
    def("Up", NAV_UP, "up", "move up", "go up"),
    def("Down", NAV_DOWN, "down", "move down", "go down"),
    def("Left", NAV_LEFT, "left", "move left", "go left"),
    def("Right", NAV_RIGHT, "right", "move right", "go right"),
    def("OK", NAV_OK, "ok", "okay", "confirm", "select"),
    def("Back", NAV_BACK, "back", "go back", "return"),
    def("Home", NAV_HOME, "home", "go home", "home screen"),
    def("Menu", NAV_MENU, "menu"),
    def("Settings", SETTINGS, "settings"),
    def("Apps", APPS, "apps", "applications", "app list"),
    def("Power", POWER, "power"),
    def("Sleep", SLEEP, "sleep", "standby"),
    def("Shut down", SHUTDOWN, "shut down", "shutdown", "power off"),
    def("Volume up", VOL_UP, "volume up", "louder", "turn up the volume", "increase volume"),
    def("Volume down", VOL_DOWN, "volume down", "quieter", "turn down the volume", "decrease volume"),
    def("Mute", VOL_MUTE, "mute", "unmute", "silence"),
    // Media keys
    def("Play", MEDIA_PLAY, "play", "resume"),
    def("Pause", MEDIA_PAUSE, "pause"),
    def("Play/pause", MEDIA_PLAY_PAUSE, "play pause"),
    def("Stop", MEDIA_STOP, "stop"),
    def("Next", MEDIA_NEXT, "next", "next track", "next episode"),
    def("Previous", MEDIA_PREV, "previous", "previous track", "previous episode"),
    def("Rewind", MEDIA_REWIND, "rewind"),
    def("Fast forward", MEDIA_FF, "fast forward"),
    // Apps
    def("Netflix", NETFLIX, "netflix"),
    def("YouTube", YOUTUBE, "youtube", "you tube"),
    def("Disney+", DISNEY, "disney", "disney plus"),
    def("Prime Video", PRIME_VIDEO, "prime video", "amazon prime"),
    def("Music", OPEN_MUSIC, "music"),
    def("Videos", OPEN_VIDEO, "videos", "video player"),
    def("Browser", OPEN_BROWSER, "browser", "internet"),
    def("Files", OPEN_FILE_MGR, "files", "file manager"),
    def("Gallery", OPEN_GALLERY, "gallery", "photos"),
    def("Camera", OPEN_CAMERA, "camera"),
    def("App store", OPEN_APP_STORE, "app store"),
    def("All apps", OPEN_ALL_APPS, "all apps"),
    def("Screenshot", TAKE_SCREENSHOT, "screenshot", "take a screenshot"),
    // Settings pages
    def("Wi-Fi settings", SET_WIFI, "wifi settings", "wi fi settings"),
    def("Bluetooth settings", SET_BLUETOOTH, "bluetooth settings"),
    def("Display settings", SET_DISPLAY, "display", "display settings"),
    def("Sound settings", SET_SOUND, "sound", "sound settings"),
    def("Language", SET_LANGUAGE, "language"),
    def("Date and time", SET_DATE, "date", "date and time"),
    def("App manager", SET_APP_MGR, "app manager", "manage apps"),
    def("Storage", SET_STORAGE, "storage"),
    def("Network", SET_NETWORK, "network", "network settings"),
    def("Security", SET_SECURITY, "security"),
    def("About", SET_ABOUT, "about device", "about projector"),
    def("Accessibility", SET_ACCESSIBILITY, "accessibility"),
    def("Hotspot", OPEN_HOTSPOT, "hotspot"),
    def("System update", OPEN_ONLINE_UPDATE, "system update", "update"),
    // Projector functions
    def("Input source", INPUT_SOURCE, "input", "source", "input source", "hdmi"),
    def("Focus +", FOCUS_UP, "focus in", "focus up", "focus plus"),
    def("Focus -", FOCUS_DOWN, "focus out", "focus down", "focus minus"),
    def("Auto focus now", AUTO_FOCUS, "focus now", "run auto focus"),
    def("Projection mode", PRJ_MODE, "projection mode"),
    def("Keystone", KEYSTONE, "keystone", "keystone correction"),
    def("Zoom in", ZOOM_IN, "zoom in"),
    def("Zoom out", ZOOM_OUT, "zoom out"),
    def("Screencast", SCREENCAST, "screencast", "screen mirroring", "cast"),
    def("Bluetooth speaker", BT_SPEAKER, "bluetooth speaker", "speaker mode"),
    def("Projector info", PRJ_INFO, "projector info"),
    def("Contrast", PRJ_CONTRAST, "contrast"),
    def("Screen fit", PRJ_SCREEN_FIT, "screen fit", "fit screen"),
    def("3D", PRJ_3D, "3d"),
    // Toggles: "on" / "off" said becomes the meta
    def("Wi-Fi", TOGGLE_WIFI, "wifi", "wi fi", "wireless"),
    def("Bluetooth", TOGGLE_BLUETOOTH, "bluetooth"),
    def("Button sound", TOGGLE_BUTTON_SOUND, "button sound", "key sound"),
    def("Auto keystone", TOGGLE_AUTO_KEYSTONE, "auto keystone"),
    def("Auto focus", TOGGLE_AUTO_FOCUS, "auto focus", "autofocus"),
    def("Auto four corner", TOGGLE_AUTO_FOUR_CORNER, "four corner", "4 corner"),
    def("Screen recognition", TOGGLE_SCREEN_RECOGNITION, "screen recognition"),
    def("Obstacle avoidance", TOGGLE_INTELLIGENT_OBSTACLE, "obstacle", "obstacle avoidance"),
    def("Auto time zone", TOGGLE_AUTO_TIMEZONE, "time zone", "auto time zone"),
    def("HDMI CEC", TOGGLE_HDMI_CEC, "cec", "hdmi cec"),
    // Values: the number said becomes the meta
    def("Volume", SET_VOLUME_PERCENT, "volume", "set volume", "volume to"),
    def("Brightness", SET_BRIGHTNESS_PERCENT, "brightness", "set brightness", "brightness to"),
    def("Sleep timer", SET_SLEEP_TIMER, "sleep timer"),
    def("Digital zoom", SET_DIGITAL_ZOOM, "digital zoom", "zoom to"),
    def("Screen saver", SET_SCREEN_SAVER, "screen saver"),
    VoiceCommandDef(listOf("warm color", "warm colour"), SET_COLOR_TEMP_MODE, "Warm colour", "warm"),
    VoiceCommandDef(listOf("cool color", "cool colour"), SET_COLOR_TEMP_MODE, "Cool colour", "cool"),
    VoiceCommandDef(listOf("16 9", "16 by 9"), SET_SCREEN_RATIO, "Ratio 16:9", "16:9"),
    VoiceCommandDef(listOf("4 3", "4 by 3"), SET_SCREEN_RATIO, "Ratio 4:3", "4:3"),
)

/** Words that say nothing about which command is meant; they never make a suggestion. */
private val STOP_WORDS = setOf("the", "a", "to", "go", "set", "turn", "on", "off", "open", "please")

/**
 * Matches runs of anything that is not a letter or a digit. Text that starts with punctuation
 * leaves an empty first piece after the split, which the filter in words removes.
 */
private val NON_WORD = Regex("[^\\p{L}\\p{N}]+")

/** Lowercase words of [text], punctuation dropped ("Wi-Fi, 30%!" gives wi, fi, 30). */
private fun words(text: String) = text.lowercase().split(NON_WORD).filter { it.isNotEmpty() }

/**
 * The result of [def] for the spoken [text]: its fixed meta, else "on"/"off" for a toggle and the
 * first number said for a value command.
 */
private fun voiceResultFor(def: VoiceCommandDef, text: String): VoiceMatchResult {
    // Uses the same word split as matching, so "Wi-Fi on!" gives wi, fi, on and the "on" check
    // below can find it.
    val w = words(text)
    // A fixed meta wins over anything said. For example, the "warm color" entry always yields its
    // fixed meta, whatever number or on/off is spoken. Entries without one get their meta from the
    // command's category number.
    val meta = def.fixedMeta ?: when (def.command.category.toInt()) {
        // For "turn wifi off" the words hold "off", so the meta is "off". If both "on" and "off"
        // are said, "on" wins because it is checked first. With neither word, the meta is null.
        12 -> if ("on" in w || "enable" in w) "on" else if ("off" in w || "disable" in w) "off" else null
        // Takes the first word made only of digits. "brightness to 70 percent" gives "70", "30%"
        // gives "30" because the % is split off, and "seventy" gives null.
        13 -> w.firstOrNull { word -> word.all { it.isDigit() } }
        else -> null
    }
    // The label comes from the table entry and not from the spoken text. The UI shows this label
    // as the executed command.
    return VoiceMatchResult(def.command, def.label, meta)
}

/** A learned mapping first, then the longest keyword found in the words; null when nothing fits. */
internal fun matchVoiceCommand(text: String, store: VoiceLearningStore): VoiceMatchResult? {
    // A learned label is resolved to the first table entry with that label. If the store returns a
    // label no entry has, the code falls through to keyword matching.
    store.findLearnedCommand(text)?.let { label ->
        VOICE_COMMANDS.firstOrNull { it.label == label }?.let { return voiceResultFor(it, text) }
    }
    // Pads the normalized words with spaces so the keyword test below only matches whole words.
    // For example, " update " does not contain " up ", so "update" is not read as NAV_UP.
    val said = " ${words(text).joinToString(" ")} "
    // Pairs every keyword with its entry in table order, keeps those found in the text, and takes
    // the longest. maxByOrNull returns the first of equal maxima, so the earlier entry wins a tie.
    // For "volume up please", the keywords "up" (2), "volume" (6) and "volume up" (9) are all
    // found, and Volume up wins.
    return VOICE_COMMANDS.flatMap { d -> d.keywords.map { d to it } }
        .filter { said.contains(" ${it.second} ") }
        .maxByOrNull { it.second.length }
        ?.let { voiceResultFor(it.first, text) }
}

/** Up to four commands sharing a word with [text], the most often picked first. */
internal fun suggestVoiceCommands(text: String, store: VoiceLearningStore): List<VoiceCommandDef> {
    // Subtracting the set drops every occurrence of a stop word. This way "turn", "on" or "the"
    // alone never count as shared words.
    val w = words(text) - STOP_WORDS
    // Counts how many distinct words of an entry's keywords appear in the text. For example, "auto
    // keystone" and "auto focus" each score 1 for "auto screen", and entries scoring 0 are
    // dropped.
    return VOICE_COMMANDS.map { d -> d to d.keywords.flatMap { it.split(' ') }.toSet().count { it in w } }
        .filter { it.second > 0 }
        .sortedWith(compareByDescending<Pair<VoiceCommandDef, Int>> { store.getFrequency(it.first.label) }
            .thenByDescending { it.second })
        .take(4)
        .map { it.first }
}

/** Sends a match the way the projector reads it: the meta packet first, then the command. */
private fun sendVoiceMatch(
    match: VoiceMatchResult,
    onCommandMeta: (String) -> Unit,
    onCommand: (RemoteCommand) -> Unit
) {
    // When there is no meta, only the command is sent.
    match.meta?.let(onCommandMeta)
    onCommand(match.command)
}

/** Matches recognized words and sends the command, or offers suggestions when none fits. */
private fun handleVoiceText(
    text: String,
    store: VoiceLearningStore,
    onCommandMeta: (String) -> Unit,
    onCommand: (RemoteCommand) -> Unit,
    haptic: HapticFeedback,
    voiceState: MutableState<VoiceState>,
    recognizedText: MutableState<String>,
    matchedLabel: MutableState<String>,
    suggestions: MutableState<List<VoiceCommandDef>>,
    showMovieHint: MutableState<Boolean>,
    movieQuery: MutableState<String>
) {
    // The recognized text is stored before matching, so both the matched and the unmatched card
    // can quote it.
    recognizedText.value = text
    val match = matchVoiceCommand(text, store)
    // Sends the command at once, with a long-press haptic as feedback. Hiding the movie hint keeps
    // an earlier unmatched result from showing it again.
    if (match != null) {
        sendVoiceMatch(match, onCommandMeta, onCommand)
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        matchedLabel.value = match.label
        showMovieHint.value = false
        voiceState.value = VoiceState.MATCHED
    } else {
        // Stores the suggestions and the raw text as the movie query, then moves to UNMATCHED.
        // That state shows the suggestion buttons, the send-text button and the movie search.
        suggestions.value = suggestVoiceCommands(text, store)
        movieQuery.value = text
        showMovieHint.value = true
        voiceState.value = VoiceState.UNMATCHED
    }
}

/**
 * Resolves the message from resources now, so the ERROR card only has to show errorMsg.
 */
private fun voiceError(voiceState: MutableState<VoiceState>, errorMsg: MutableState<String>, context: Context, messageRes: Int) {
    errorMsg.value = context.getString(messageRes)
    voiceState.value = VoiceState.ERROR
}

/**
 * Starts one capture: asks for the microphone first when it is not granted, else listens with the
 * in-app recognizer, or starts the system recognizer activity when there is none.
 */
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
) {
    // Without the microphone permission this press only asks for it and returns, so no capture
    // starts. The permission callback in VoiceTab then sets IDLE or NO_PERMISSION, and the user
    // has to press again.
    if (!hasPermission.value) {
        permLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // One intent serves both paths: free-form language, with partial results asked for so the card
    // can show words while the user speaks.
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
    // Clears the partial text and error left over from the previous capture before the new one
    // starts.
    partialText.value = ""
    errorMsg.value = ""
    // The in-app path needs both the availability flag and a created recognizer. Otherwise the
    // system recognizer activity is used.
    if (useInAppRecognizer && recognizer != null) {
        // A new listener is set on each start, so its callbacks write to the state holders passed
        // to this call.
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}

            // The partial text is only updated while the state is still LISTENING. A partial
            // result that arrives after a final result or an error therefore cannot overwrite the
            // card.
            override fun onPartialResults(partialResults: Bundle?) {
                val text = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                if (voiceState.value == VoiceState.LISTENING && !text.isNullOrBlank()) partialText.value = text
            }

            // Only the first, top-ranked recognition is used. An empty or blank result is reported
            // as no match instead of being matched.
            override fun onResults(results: Bundle?) {
                val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                if (text.isNullOrBlank()) {
                    voiceError(voiceState, errorMsg, context, R.string.voice_no_match)
                } else {
                    handleVoiceText(text, store, onCommandMeta, onCommand, haptic, voiceState, recognizedText,
                        matchedLabel, suggestions, showMovieHint, movieQuery)
                }
            }

            // Maps recognizer error codes to messages. Network, network timeout and server errors
            // share one message, no match and speech timeout share another, and every other code
            // gets the generic one.
            override fun onError(error: Int) {
                voiceError(voiceState, errorMsg, context, when (error) {
                    SpeechRecognizer.ERROR_AUDIO -> R.string.voice_error_audio
                    SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                    SpeechRecognizer.ERROR_SERVER -> R.string.voice_error_network
                    SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> R.string.voice_no_match
                    else -> R.string.voice_error_generic
                })
            }
        })
        // LISTENING is set before listening starts, so early partial results already pass the
        // state check in onPartialResults.
        voiceState.value = VoiceState.LISTENING
        recognizer.startListening(intent)
    } else {
        // The activity result arrives in VoiceTab's intentLauncher. If no activity handles the
        // intent, the catch replaces LISTENING with the not-available error.
        try {
            voiceState.value = VoiceState.LISTENING
            intentLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            voiceError(voiceState, errorMsg, context, R.string.voice_not_available)
        }
    }
}

/**
 * With a null recognizer, as on the system-activity path, this does nothing.
 */
internal fun stopListening(recognizer: SpeechRecognizer?) {
    recognizer?.stopListening()
}

/**
 * Builds the voice tab: it owns every state holder and both launchers, creates the in-app
 * recognizer when recognition is available, and renders the result card, examples and mic button
 * from the current VoiceState. A pressed mic button hands all of this to pressAndListen, and
 * results come back through the listener or intentLauncher into the shared state.
 */
@Composable
fun VoiceTab(
    onCommand: (RemoteCommand) -> Unit,
    onCommandMeta: (String) -> Unit,
    onText: (String) -> Unit,
    onSearchMovie: (String) -> Unit,
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val style = RemoteStyle(LocalThemeState.current.isDark, false)
    // Remembered so the same store serves matching, suggestions and recorded picks across
    // recompositions.
    val store = remember { VoiceLearningStore(context) }
    val voiceState = remember { mutableStateOf(VoiceState.IDLE) }
    val partialText = remember { mutableStateOf("") }
    val recognizedText = remember { mutableStateOf("") }
    val matchedLabel = remember { mutableStateOf("") }
    val suggestions = remember { mutableStateOf(emptyList<VoiceCommandDef>()) }
    val showMovieHint = remember { mutableStateOf(false) }
    val movieQuery = remember { mutableStateOf("") }
    val errorMsg = remember { mutableStateOf("") }
    // Read once when the tab is first composed. After that, only the permission launcher's result
    // changes it.
    val hasPermission = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED)
    }
    // A grant returns the tab to IDLE without starting a capture. A refusal sets the permission
    // message and NO_PERMISSION, and the card shows that message.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission.value = granted
        if (granted) {
            voiceState.value = VoiceState.IDLE
        } else {
            errorMsg.value = context.getString(R.string.voice_need_permission)
            voiceState.value = VoiceState.NO_PERMISSION
        }
    }
    // The system recognizer activity answers here, handled like the in-app recognizer's results.
    val intentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val text = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // A cancelled activity or an empty result returns quietly to IDLE, with no error message.
        if (result.resultCode == Activity.RESULT_OK && !text.isNullOrBlank()) {
            handleVoiceText(text, store, onCommandMeta, onCommand, haptic, voiceState, recognizedText,
                matchedLabel, suggestions, showMovieHint, movieQuery)
        } else {
            voiceState.value = VoiceState.IDLE
        }
    }
    // Checked once per composition, which decides both the capture path and the hold-or-tap hint
    // below.
    val useInAppRecognizer = remember { SpeechRecognizer.isRecognitionAvailable(context) }
    val recognizer = remember { mutableStateOf<SpeechRecognizer?>(null) }
    // Keyed on a remembered value, so it runs when the tab enters composition and disposes when it
    // leaves. RecognizerDisposable(r) supplies the required DisposableEffect result.
    DisposableEffect(useInAppRecognizer) {
        val r = if (useInAppRecognizer) SpeechRecognizer.createSpeechRecognizer(context) else null
        // Writing the recognizer into state causes a recomposition, which restarts the mic
        // button's pointerInput with the new instance.
        recognizer.value = r
        RecognizerDisposable(r)
    }
    // Read once here, so the card, button colour, icon tint and hint all use the same state in
    // this composition.
    val state = voiceState.value
    // Clears the suggestions and the movie hint and returns to IDLE. The recognized text is kept,
    // but IDLE does not show it.
    val closeResults = {
        voiceState.value = VoiceState.IDLE
        suggestions.value = emptyList()
        showMovieHint.value = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Weight 1f lets the scrolling card and examples take the space left over, which keeps the
        // hint and mic button fixed at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
        ) {
            // Result card
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(style.btnBg)
                    .padding(16.dp)
            ) {
                when (state) {
                    VoiceState.IDLE -> Text(stringResource(R.string.voice_result_placeholder), color = style.btnText)
                    VoiceState.LISTENING -> {
                        Text(stringResource(R.string.voice_listening), color = style.accentBlue)
                        // The partial line only appears once the recognizer has reported non-blank
                        // words.
                        if (partialText.value.isNotEmpty()) Text(partialText.value, fontSize = 18.sp)
                    }
                    VoiceState.MATCHED -> {
                        // The spoken text is quoted with typographic quotes above the executed
                        // label.
                        Text("\u201C${recognizedText.value}\u201D", fontSize = 18.sp)
                        Text(
                            stringResource(R.string.voice_command_executed, matchedLabel.value),
                            color = style.accentBlue,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The heading text depends on whether any suggestion shares a word with the
                    // text.
                    VoiceState.UNMATCHED -> {
                        Text("\u201C${recognizedText.value}\u201D", fontSize = 18.sp)
                        Text(
                            stringResource(
                                if (suggestions.value.isEmpty()) R.string.voice_no_command else R.string.voice_maybe_you_want
                            ),
                            color = style.btnText
                        )
                        // The meta is taken again from the recognized words for the picked entry,
                        // so "wifi on" still sends "on" when Wi-Fi is picked. The pick is then
                        // recorded against the same words.
                        suggestions.value.forEach { def ->
                            TextButton(onClick = {
                                // A pick is sent and learned, so the same words match it next time.
                                sendVoiceMatch(voiceResultFor(def, recognizedText.value), onCommandMeta, onCommand)
                                store.recordSelection(recognizedText.value, def.label)
                                matchedLabel.value = def.label
                                voiceState.value = VoiceState.MATCHED
                            }) { Text(def.label) }
                        }
                        // Passes the raw recognized text to onText without matching it.
                        TextButton(onClick = { onText(recognizedText.value) }) {
                            Text(stringResource(R.string.voice_send_text))
                        }
                        // The hint flag is set on every unmatched result and cleared by a match or
                        // closeResults.
                        if (showMovieHint.value) {
                            TextButton(onClick = { onSearchMovie(movieQuery.value) }) {
                                Text(stringResource(R.string.voice_search_movie))
                            }
                        }
                        TextButton(onClick = closeResults) { Text(stringResource(R.string.voice_close_results)) }
                    }
                    // Both states show errorMsg, which was filled in just before either state was
                    // set.
                    VoiceState.ERROR, VoiceState.NO_PERMISSION -> Text(errorMsg.value, color = style.powerColor)
                }
            }

            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.voice_examples_title), fontWeight = FontWeight.Bold, color = style.btnText)
            // Each example string is shown as its own line under the examples title.
            listOf(
                R.string.voice_example_nav, R.string.voice_example_media, R.string.voice_example_apps,
                R.string.voice_example_settings, R.string.voice_example_projector, R.string.voice_example_adjust
            ).forEach { Text(stringResource(it), color = style.btnText, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp)) }
        }

        Spacer(Modifier.height(12.dp))
        // The hint line stays outside the scroll area, just above the mic button.
        Text(stringResource(R.string.voice_hint), color = style.btnText, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))

        // Mic button: listening lasts while the finger is down.
        Box(
            modifier = Modifier
                .size(88.dp)
                .clip(CircleShape)
                .background(if (state == VoiceState.LISTENING) style.accentBlue else style.btnBg)
                .pointerInput(recognizer.value) {
                    // Every press hands the full set of state holders and both launchers to
                    // pressAndListen. recognizer.value is read inside this block, which the
                    // pointerInput key restarts when that value changes.
                    detectTapGestures(onPress = {
                        pressAndListen(
                            haptic = haptic,
                            permLauncher = permLauncher,
                            useInAppRecognizer = useInAppRecognizer,
                            hasPermission = hasPermission,
                            recognizer = recognizer.value,
                            partialText = partialText,
                            voiceState = voiceState,
                            store = store,
                            onCommandMeta = onCommandMeta,
                            onCommand = onCommand,
                            recognizedText = recognizedText,
                            matchedLabel = matchedLabel,
                            suggestions = suggestions,
                            showMovieHint = showMovieHint,
                            movieQuery = movieQuery,
                            context = context,
                            errorMsg = errorMsg,
                            intentLauncher = intentLauncher
                        )
                    })
                },
            contentAlignment = Alignment.Center
        ) {
            // The icon is white on the accent background while listening, and uses the normal text
            // colour otherwise.
            Icon(
                Icons.Default.Mic,
                contentDescription = stringResource(R.string.voice_mic_btn),
                modifier = Modifier.size(40.dp),
                tint = if (state == VoiceState.LISTENING) Color.White else style.btnText
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(
                when {
                    // LISTENING comes first, so a running capture always shows the release hint.
                    // Otherwise the in-app path shows hold-to-speak and the system activity path
                    // shows tap-to-speak.
                    state == VoiceState.LISTENING -> R.string.voice_release_to_send
                    useInAppRecognizer -> R.string.voice_hold_to_speak
                    else -> R.string.voice_tap_to_speak
                }
            ),
            color = style.btnText,
            fontSize = 13.sp
        )
    }
}
