package com.htc.btremote.remote

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.htc.btremote.common.ApiEndpoint
import com.htc.btremote.remote.ui.HELP_PREFS
import com.htc.btremote.remote.ui.HelpCenterScreen
import com.htc.btremote.remote.ui.KEY_AI_CONSENT
import com.htc.btremote.remote.ui.KEY_AI_HISTORY
import com.htc.btremote.remote.ui.loadFaq
import com.htc.btremote.remote.ui.localized
import com.htc.btremote.stubs.LocalServer
import java.io.File
import java.util.Locale
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HelpCenterTest {
    // The scan screen's help icon is not there yet: the help center replaces MainActivity's content.
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs get() = ctx.getSharedPreferences(HELP_PREFS, Context.MODE_PRIVATE)
    private fun s(id: Int) = ctx.getString(id)

    private fun waitText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun start(consent: Boolean = true, history: String? = null) {
        prefs.edit().putBoolean(KEY_AI_CONSENT, consent).putString(KEY_AI_HISTORY, history).commit()
        rule.runOnUiThread { rule.activity.setContent { HelpCenterScreen(onBack = {}) } }
    }

    private fun openAi() = rule.onNodeWithText(s(R.string.help_center_ai)).performClick()

    private fun ask(question: String) {
        rule.onNodeWithText(s(R.string.help_center_ai_placeholder)).performTextInput(question)
        rule.onNodeWithContentDescription(s(R.string.btn_send)).performClick()
    }

    @Test
    fun faqFiltersByCategoryAndSearch() {
        start()
        waitText("How do I connect to my projector?")
        rule.onNodeWithText("Streaming search").performClick()
        rule.onNodeWithText("How do I find a movie or show?").assertExists()
        rule.onNodeWithText("How do I connect to my projector?").assertDoesNotExist()
        rule.onNodeWithText(s(R.string.help_center_all)).performClick()
        rule.onNodeWithText(s(R.string.help_center_search)).performTextInput("gyroscope")
        rule.onNodeWithText("How does the touchpad work?").assertDoesNotExist()
        rule.onNodeWithText("How do I use the air mouse?").performClick()
        rule.onNodeWithText("Tap Start and move your phone", substring = true).assertExists()
        rule.onNodeWithText("gyroscope").performTextReplacement("xyzzy")
        rule.onNodeWithText(s(R.string.help_center_no_results)).assertExists()
        rule.onNodeWithText(s(R.string.help_user_guide)).performClick()
        rule.onNodeWithText(s(R.string.help_title)).assertExists()
    }

    @Test
    fun questionAnsweredThroughServer() {
        start()
        openAi()
        rule.onNodeWithText(s(R.string.help_center_ai_welcome)).assertExists()
        ask("How does the touchpad scroll with two fingers?")
        waitText("Slide one finger")
        val saved = prefs.getString(KEY_AI_HISTORY, "")!!
        assertTrue(saved, "two fingers?" in saved && "Slide one finger" in saved)
    }

    @Test
    fun reportRecordedByServer() {
        start(history = """[{"id":"q1","role":"user","content":"Why no projector?","createdAt":1,"feedback":"NONE"},
            {"id":"a1","role":"assistant","content":"Turn on Bluetooth.","createdAt":2,"feedback":"NONE"}]""")
        openAi()
        rule.onNodeWithContentDescription(s(R.string.ai_feedback_report)).performClick()
        rule.onNodeWithText(s(R.string.ai_report_reason_inaccurate)).performClick()
        rule.onNodeWithText(s(R.string.ai_report_note_optional)).performTextInput("old advice")
        rule.onNodeWithText(s(R.string.ai_report_submit)).performClick()
        rule.waitUntil(10_000) { feedbackLog.exists() && "a1" in feedbackLog.readText() }
        val line = feedbackLog.readLines().last { "a1" in it }
        listOf("\"reported\"", "\"inaccurate\"", "old advice", "Why no projector?").forEach { assertTrue(line, it in line) }
        assertTrue("REPORTED" in prefs.getString(KEY_AI_HISTORY, "")!!)
    }

    @Test
    fun languageFallsBackToEnglish() {
        val cats = loadFaq(ctx)
        assertEquals("Connecting", cats[0].title.localized("fr"))
        assertTrue(cats.all { c -> c.items.all { it.question.containsKey("en") && it.answer.containsKey("en") } })
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.CHINESE)
        try {
            start()
            waitText("如何连接投影仪？")
            rule.onNodeWithText("连接").assertExists()
        } finally {
            Locale.setDefault(saved)
        }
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
        assertEquals("[]", prefs.getString(KEY_AI_HISTORY, null))
    }

    @Test
    fun consentGatesTheAssistant() {
        start(consent = false)
        openAi()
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
        val down = LocalServer().start().apply { stop() }
        System.setProperty(ApiEndpoint.PROXY_BASE_PROPERTY, down.baseUrl)
        try {
            start()
            openAi()
            ask("How do I update?")
            waitText(s(R.string.help_center_ai_error))
            rule.onNodeWithText("How do I update?").assertExists()
        } finally {
            System.setProperty(ApiEndpoint.PROXY_BASE_PROPERTY, server.baseUrl)
        }
    }

    companion object {
        private lateinit var server: LocalServer
        private val feedbackLog = File.createTempFile("feedback", ".log").apply { delete() }

        @BeforeClass @JvmStatic
        fun startServer() {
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
