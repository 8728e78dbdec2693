/*
 * Tests the voice tab and the matching behind it. An end-to-end test drives MainActivity with
 * Robolectric's speech recognizer shadow and a FakeProjector, then compares the lines the
 * projector decoded. Pure tests call matchVoiceCommand and suggestVoiceCommands with a
 * VoiceLearningStore to check keyword priority, extracted meta values and how learned choices
 * reorder results. The last test hosts VoiceTab alone in a ComponentActivity and refuses the
 * microphone permission. say() mimics press-and-hold: finger down, recognizer result, finger up.
 */
package com.htc.btremote.remote

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.htc.btremote.common.RemoteCommand
import com.htc.btremote.remote.ui.VoiceLearningStore
import com.htc.btremote.remote.ui.VoiceMatchResult
import com.htc.btremote.remote.ui.VoiceTab
import com.htc.btremote.remote.ui.matchVoiceCommand
import com.htc.btremote.remote.ui.suggestVoiceCommands
import com.htc.btremote.remote.ui.theme.BtRemoteTheme
import com.htc.btremote.remote.ui.theme.ThemeState
import com.htc.btremote.stubs.FakeProjector
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(AndroidJUnit4::class)
class VoiceTabTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A star projection, because tests launch either MainActivity or a bare ComponentActivity.
     */
    private var opened: ActivityScenario<*>? = null

    @After
    fun close() {
        opened?.close()
    }
    /**
     * Built on first use, with the application context.
     */
    private val store by lazy { VoiceLearningStore(app) }

    private fun text(id: Int) = rule.onNodeWithText(app.getString(id))
    private fun mic() = rule.onNodeWithContentDescription(app.getString(R.string.voice_mic_btn))

    /** Holds the mic, the recognizer hears [words], the finger lifts. */
    private fun say(words: String) {
        // waitForIdle after the press lets the tab start listening, so a recognizer exists for
        // getLatestSpeechRecognizer.
        mic().performTouchInput { down(center) }
        rule.waitForIdle()
        // Delivers one hypothesis under RESULTS_RECOGNITION, the key recognizers use for their
        // results.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) })
        // The finger lifts only after the result arrived, as in a real hold-to-talk.
        mic().performTouchInput { up() }
        rule.waitForIdle()
    }

    @Test
    fun spokenPhrasesReachProjectorAsMetaAndCommand() {
        // Mode 0 is Context.MODE_PRIVATE; commit() stores the flag before launch.
        app.getSharedPreferences("bt_remote_prefs", 0).edit().putBoolean("privacy_accepted", true).commit()
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, RECORD_AUDIO)
        // Registering a resolvable RecognitionService makes speech recognition count as available
        // on this device.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "rec"; name = "rec.Service" } })
        // Kept so the test can read the lines the projector decoded.
        val projector = FakeProjector.install(app)
        opened = ActivityScenario.launch(MainActivity::class.java)
        // The single projector found connects by itself and opens the remote screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        rule.waitForIdle()
        // Switches from the remote screen to the voice tab.
        text(R.string.tab_voice).performClick()

        // The number is sent first as a meta write, then the command, as the expected list shows.
        say("set volume to 30")
        say("turn on wifi")
        // No keyword: a suggestion is picked, and the same words then match it directly.
        say("focus the image")
        // Picking "Focus -" records it, so the repeated phrase below matches it without
        // suggestions.
        rule.onNodeWithText("Focus -").performScrollTo().performClick()
        say("focus the image")
        // Six lines: volume and wifi give a meta write and a command each; the two focus phrases
        // give one command each, with no meta.
        assertEquals(
            listOf("meta 30", "command SET_VOLUME_PERCENT key 0", "meta on", "command TOGGLE_WIFI key 0",
                "command FOCUS_DOWN key 183", "command FOCUS_DOWN key 183"),
            projector.lines)
    }

    @Test
    fun longestKeywordOffAndFixedMeta() {
        // Every match here uses the same store.
        fun m(words: String) = matchVoiceCommand(words, store)
        // The longest keyword wins: "volume up" over "volume".
        assertEquals(VoiceMatchResult(RemoteCommand.VOL_UP, "Volume up"), m("volume up"))
        // Word order and case don't matter: "off" is taken as the meta value.
        assertEquals(VoiceMatchResult(RemoteCommand.TOGGLE_BLUETOOTH, "Bluetooth", "off"), m("Turn off Bluetooth"))
        // The ratio words come back as a fixed meta value, "16:9".
        assertEquals("16:9", m("ratio 16:9")?.meta)
    }

    @Test
    fun learnedChoiceFirstAndSuggestionsByFrequency() {
        // Suggestion order before any choice has been recorded.
        assertEquals(listOf("Focus +", "Focus -", "Auto focus now", "Auto focus"),
            suggestVoiceCommands("focus the image", store).map { it.label })
        store.recordSelection("something else", "Auto focus")
        // One selection recorded for other words still moves "Auto focus" to the top.
        assertEquals("Auto focus", suggestVoiceCommands("focus the image", store).first().label)
        // A learned choice beats the keyword table.
        store.recordSelection("volume up", "Mute")
        assertEquals(RemoteCommand.VOL_MUTE, matchVoiceCommand("volume up", store)?.command)
    }

    @Test
    fun refusedMicrophoneShowsPermissionMessage() {
        // Registers ComponentActivity so ActivityScenario can launch it without a manifest entry.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        val sent = mutableListOf<Any>()
        val sc = ActivityScenario.launch(ComponentActivity::class.java).also { opened = it }.onActivity {
            // All four callbacks append to sent, so any call at all would show in the final check.
            it.setContent { BtRemoteTheme(ThemeState(it)) { VoiceTab({ sent += it }, { sent += it }, { sent += it }, { sent += it }) } }
        }
        // RECORD_AUDIO isn't granted in this test, so the tap leads to a permission request.
        mic().performTouchInput { down(center); up() }
        rule.waitForIdle()
        sc.onActivity {
            // The permission request appears as an activity started for result, carrying the
            // requested names.
            val req = shadowOf(it).nextStartedActivityForResult
            assertEquals(listOf(RECORD_AUDIO), req.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.toList())
            // Answers the request with PERMISSION_DENIED for RECORD_AUDIO.
            shadowOf(it).receiveResult(req.intent, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(RECORD_AUDIO))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_DENIED)))
        }
        rule.waitForIdle()
        text(R.string.voice_need_permission).assertExists()
        // Nothing reached any callback after the refusal.
        assertTrue(sent.isEmpty())
    }
}
