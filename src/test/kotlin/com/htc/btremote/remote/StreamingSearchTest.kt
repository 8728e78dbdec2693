package com.htc.btremote.remote

import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.htc.btremote.remote.streaming.StreamingApi
import com.htc.btremote.remote.streaming.StreamingOption
import com.htc.btremote.remote.ui.StreamingSearchDialog
import com.htc.btremote.remote.viewmodel.RemoteViewModel
import com.htc.btremote.stubs.FakeProjector
import com.htc.btremote.stubs.LocalServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
class StreamingSearchTest {
    // The manifest declares no bare ComponentActivity: the dialog replaces MainActivity's content.
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val server = LocalServer().start()
    private fun s(id: Int) = ApplicationProvider.getApplicationContext<android.content.Context>().getString(id)

    @After
    fun tearDown() = server.stop()

    private fun show(content: @Composable () -> Unit) = rule.runOnUiThread { rule.activity.setContent(content = content) }

    private fun waitForText(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun logs() = ShadowLog.getLogsForTag("StreamingApi").map { it.msg }

    @Test
    fun pickedOptionReachesProjector() {
        StreamingApi.proxyBaseUrl = server.baseUrl
        val projector = FakeProjector.install(rule.activity)
        val viewModel = RemoteViewModel(rule.activity.application)
        viewModel.connectDevice(projector.address)
        rule.waitForIdle()
        show { StreamingSearchDialog("", {}, viewModel::sendDeepLink) }
        rule.onNode(hasSetTextAction()).performTextInput("charade")
        rule.onNodeWithText(s(R.string.search_btn)).performClick()
        waitForText("Apple TV")
        rule.onNodeWithText("Netflix", substring = true).performClick()
        rule.onNodeWithText(s(R.string.search_on_youtube)).performClick()
        rule.waitForIdle()
        assertEquals(
            listOf("deeplink https://www.netflix.com/title/60001963", "deeplink https://www.youtube.com/results?search_query=charade"),
            projector.lines.filter { it.startsWith("deeplink") }
        )
    }

    @Test
    fun screenStates() {
        StreamingApi.proxyBaseUrl = server.baseUrl
        show { StreamingSearchDialog("orchard", {}, {}) }
        waitForText(s(R.string.search_no_streaming))
        rule.onNode(hasSetTextAction()).performTextReplacement("no such title")
        rule.onNodeWithText(s(R.string.search_btn)).performClick()
        waitForText(s(R.string.search_no_results))
        StreamingApi.proxyBaseUrl = ""
        rule.onNodeWithText(s(R.string.search_btn)).performClick()
        waitForText(s(R.string.search_api_key_missing))
    }

    @Test
    fun proxyAnswerIsUsedAsParsed() {
        StreamingApi.rapidApiKey = "key"
        StreamingApi.proxyBaseUrl = server.baseUrl
        val night = StreamingApi.searchByTitle("NIGHT of", "gb").single()
        assertEquals(listOf("mubi"), night.streamingOptions.map { it.serviceId })
        // An empty proxy answer is a result: no fallback.
        assertTrue(StreamingApi.searchByTitle("no such title", "us").isEmpty())
        assertTrue(logs().none { it.startsWith("Proxy failed") })

        // The parser skips shows with a blank title and options with a blank link.
        val body = """{"results":[{"title":" "},{"title":"A","streamingOptions":[{"serviceId":"x","link":""},
            {"serviceId":"y","serviceName":"Y","type":"free","link":"L","quality":""}]}]}""".toByteArray()
        val fixed = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/search") { it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.use { o -> o.write(body) } }
            start()
        }
        StreamingApi.proxyBaseUrl = "http://127.0.0.1:${fixed.address.port}"
        val shows = StreamingApi.searchByTitle("a", "us")
        fixed.stop(0)
        assertEquals(listOf("A"), shows.map { it.title })
        assertEquals(listOf(StreamingOption("y", "Y", "free", "L", null, null)), shows[0].streamingOptions)
    }

    @Test
    fun failingProxyFallsBackAndBlankKeyGivesEmpty() {
        val stopped = LocalServer().start().run { baseUrl.also { stop() } }
        // Not found (404), connection refused, unparsable URL.
        for (base in listOf(server.baseUrl + "/none", stopped, "not a url")) {
            ShadowLog.clear()
            StreamingApi.proxyBaseUrl = base
            assertTrue(StreamingApi.searchByTitle("charade", "us").isEmpty())
            assertEquals(base, listOf("Proxy failed, falling back to direct API", "RapidAPI key not set"), logs().takeLast(2))
        }
    }
}
