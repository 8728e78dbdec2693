/*
 * Exercises the help center opened from MainActivity: the FAQ with its category and search
 * filters, and the assistant chat with its consent gate, saved history, answer reports and a
 * server error. A LocalServer started once for the class answers the app's requests, and its base
 * URL is passed through the proxy system property. Each test seeds the help preferences (assistant
 * consent and saved history) and the privacy flag, launches the app, and taps the Help icon. The
 * assistant tests then check both the screen and what was written back to preferences or to the
 * feedback log file.
 */
package com.htc.btremote.remote

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.htc.btremote.common.ApiEndpoint
import com.htc.btremote.remote.ui.HELP_PREFS
import com.htc.btremote.remote.ui.KEY_AI_CONSENT
import com.htc.btremote.remote.ui.KEY_AI_HISTORY
import com.htc.btremote.stubs.FakeProjector
import com.htc.btremote.stubs.LocalServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class HelpCenterTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each read asks the context for the preferences again instead of holding a
     * field.
     */
    private val prefs get() = ctx.getSharedPreferences(HELP_PREFS, Context.MODE_PRIVATE)
    private fun s(id: Int) = ctx.getString(id)
    private lateinit var sc: ActivityScenario<MainActivity>

    @After
    fun close() = sc.close()

    /**
     * Polls for up to 10 s until any node contains the text; used for content that arrives later,
     * such as server answers.
     */
    private fun waitText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Starts the app and taps the scan screen's Help icon, or the remote screen's once the projector is connected. */
    private fun start(consent: Boolean = true, history: String? = null, fromRemote: Boolean = false) {
        // A null history removes the key, so the chat starts empty; commit stores both values
        // before launch.
        prefs.edit().putBoolean(KEY_AI_CONSENT, consent).putString(KEY_AI_HISTORY, history).commit()
        // The privacy flag is set so the app skips its consent screen.
        ctx.getSharedPreferences("bt_remote_prefs", Context.MODE_PRIVATE).edit().putBoolean("privacy_accepted", true).commit()
        if (fromRemote) {
            shadowOf(ctx).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
            FakeProjector.install(ctx)
        }
        sc = ActivityScenario.launch(MainActivity::class.java)
        // Each poll advances the looper by one second so scan and connect make progress, until the
        // connected status shows.
        if (fromRemote) rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            rule.onAllNodesWithText(s(R.string.status_connected)).fetchSemanticsNodes().isNotEmpty()
        }
        // The Help icon is found by the content description that matches the help center title.
        rule.onNodeWithContentDescription(s(R.string.help_center_title)).performClick()
    }

    private fun openAi() = rule.onNodeWithText(s(R.string.help_center_ai)).performClick()

    private fun ask(question: String) {
        // The question is typed into the field located by its placeholder text.
        rule.onNodeWithText(s(R.string.help_center_ai_placeholder)).performTextInput(question)
        rule.onNodeWithContentDescription(s(R.string.btn_send)).performClick()
    }

    @Test
    fun faqFiltersByCategoryAndSearch() {
        start()
        waitText("How do I connect to my projector?")
        // Choosing a category hides questions from other categories.
        rule.onNodeWithText("Streaming search").performClick()
        rule.onNodeWithText("How do I find a movie or show?").assertExists()
        rule.onNodeWithText("How do I connect to my projector?").assertDoesNotExist()
        rule.onNodeWithText(s(R.string.help_center_all)).performClick()
        rule.onNodeWithText(s(R.string.help_center_search)).performTextInput("gyroscope")
        rule.onNodeWithText("How does the touchpad work?").assertDoesNotExist()
        rule.onNodeWithText("How do I use the air mouse?").performClick()
        rule.onNodeWithText("Tap Start and move your phone", substring = true).assertExists()
        // Once text is typed, the field is found by that text, which is why this lookup uses
        // "gyroscope".
        rule.onNodeWithText("gyroscope").performTextReplacement("xyzzy")
        rule.onNodeWithText(s(R.string.help_center_no_results)).assertExists()
        // The user guide link opens the help screen.
        rule.onNodeWithText(s(R.string.help_user_guide)).performClick()
        rule.onNodeWithText(s(R.string.help_title)).assertExists()
    }

    @Test
    fun questionAnsweredThroughServer() {
        // Opened from the remote screen, so a projector is connected first.
        start(fromRemote = true)
        openAi()
        rule.onNodeWithText(s(R.string.help_center_ai_welcome)).assertExists()
        ask("How does the touchpad scroll with two fingers?")
        waitText("Slide one finger")
        // The exchange is saved as JSON under the history key; the check looks for both the
        // question and the answer text in it.
        val saved = prefs.getString(KEY_AI_HISTORY, "")!!
        assertTrue(saved, "two fingers?" in saved && "Slide one finger" in saved)
    }

    @Test
    fun reportRecordedByServer() {
        // Seeded history: one user question and one assistant answer, neither with feedback yet.
        start(history = """[{"id":"q1","role":"user","content":"Why no projector?","createdAt":1,"feedback":"NONE"},
            {"id":"a1","role":"assistant","content":"Turn on Bluetooth.","createdAt":2,"feedback":"NONE"}]""")
        openAi()
        rule.onNodeWithContentDescription(s(R.string.ai_feedback_report)).performClick()
        rule.onNodeWithText(s(R.string.ai_report_reason_inaccurate)).performClick()
        rule.onNodeWithText(s(R.string.ai_report_note_optional)).performTextInput("old advice")
        rule.onNodeWithText(s(R.string.ai_report_submit)).performClick()
        // Waits until the feedback log file exists and mentions the answer id, which covers the
        // round trip to the server.
        rule.waitUntil(10_000) { feedbackLog.exists() && "a1" in feedbackLog.readText() }
        val line = feedbackLog.readLines().last { "a1" in it }
        // The logged line carries the status, the reason, the note and the question that the
        // answer replied to.
        listOf("\"reported\"", "\"inaccurate\"", "old advice", "Why no projector?").forEach { assertTrue(line, it in line) }
        // The local history marks the answer REPORTED as well.
        assertTrue("REPORTED" in prefs.getString(KEY_AI_HISTORY, "")!!)
    }

    @Test
    @Config(qualifiers = "fr")
    fun languageFallsBackToEnglish() {
        start()
        waitText("How do I connect to my projector?")
        rule.onNodeWithText("Connecting").assertExists()
    }

    @Test
    fun historyKeptAndClearedAfterConfirm() {
        start(history = """[{"id":"q1","role":"user","content":"Old question","createdAt":1,"feedback":"NONE"}]""")
        openAi()
        rule.onNodeWithText("Old question").assertExists()
        rule.onNodeWithText(s(R.string.ai_clear_history)).performClick()
        rule.onNodeWithText(s(R.string.ai_clear_confirm_body)).assertExists()
        rule.onNodeWithText(s(R.string.ai_clear_confirm_yes)).performClick()
        rule.onNodeWithText("Old question").assertDoesNotExist()
        // Cleared history is stored as an empty JSON array, not removed.
        assertEquals("[]", prefs.getString(KEY_AI_HISTORY, null))
    }

    @Test
    fun consentGatesTheAssistant() {
        start(consent = false)
        openAi()
        // Without consent the chat welcome is hidden; cancel returns to the FAQ, and a later agree
        // opens the chat and saves consent.
        rule.onNodeWithText(s(R.string.help_center_ai_welcome)).assertDoesNotExist()
        rule.onNodeWithText(s(R.string.help_cancel)).performClick()
        rule.onNodeWithText(s(R.string.help_center_search)).assertExists()
        openAi()
        rule.onNodeWithText(s(R.string.ai_consent_agree)).performClick()
        rule.onNodeWithText(s(R.string.help_center_ai_welcome)).assertExists()
        assertTrue(prefs.getBoolean(KEY_AI_CONSENT, false))
    }

    @Test
    fun serverDownShowsError() {
        // Starting and then stopping a server gives a base URL that nothing answers.
        val down = LocalServer().start().apply { stop() }
        System.setProperty(ApiEndpoint.PROXY_BASE_PROPERTY, down.baseUrl)
        try {
            start()
            openAi()
            ask("How do I update?")
            waitText(s(R.string.help_center_ai_error))
            // The question stays in the chat next to the error.
            rule.onNodeWithText("How do I update?").assertExists()
        } finally {
            // Restored in finally so later tests in the class reach the running server.
            System.setProperty(ApiEndpoint.PROXY_BASE_PROPERTY, server.baseUrl)
        }
    }

    companion object {
        private lateinit var server: LocalServer
        /**
         * Created to reserve a unique path, then deleted so the report test can wait for the file
         * to appear.
         */
        private val feedbackLog = File.createTempFile("feedback", ".log").apply { delete() }

        @BeforeClass @JvmStatic
        fun startServer() {
            // Set before the server starts; the report test reads the file at this path.
            System.setProperty("btremote.feedbackLog", feedbackLog.path)
            server = LocalServer().start()
            System.setProperty(ApiEndpoint.PROXY_BASE_PROPERTY, server.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.stop()
            System.clearProperty(ApiEndpoint.PROXY_BASE_PROPERTY)
        }
    }
}
