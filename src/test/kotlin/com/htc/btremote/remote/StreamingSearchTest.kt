/*
 * Tests the streaming search in two ways: through the UI, by typing a title and waiting for the
 * status message the screen shows, and directly through StreamingApi.searchByTitle against local
 * HTTP servers. StreamingApi.proxyBaseUrl and rapidApiKey are global settings, so each test sets
 * them itself before it searches. The direct tests read the "StreamingApi" log tag to tell a proxy
 * answer from a fallback to the direct API. Each test instance starts its own LocalServer, and
 * tearDown stops it and closes the activity if one was launched.
 */
package com.htc.btremote.remote

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.htc.btremote.remote.streaming.StreamingApi
import com.htc.btremote.remote.streaming.StreamingOption
import com.htc.btremote.stubs.FakeProjector
import com.htc.btremote.stubs.LocalServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
class StreamingSearchTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * LocalServer binds port 0, so each instance gets a free port, and baseUrl reflects it.
     */
    private val server = LocalServer().start()
    /**
     * Stays null unless openSearch launched the activity, so tearDown only closes a scenario that
     * exists.
     */
    private var sc: ActivityScenario<MainActivity>? = null
    private fun s(id: Int) = app.getString(id)

    @After
    fun tearDown() {
        sc?.close()
        server.stop()
    }

    /** Starts the app, which connects to the one projector, and opens the remote tab's streaming entry. */
    private fun openSearch() {
        // commit() writes synchronously, unlike apply(), so the flag is stored before the activity
        // reads it at launch.
        app.getSharedPreferences("bt_remote_prefs", Context.MODE_PRIVATE).edit().putBoolean("privacy_accepted", true).commit()
        // Granting both Bluetooth permissions up front lets the app scan and connect without a
        // permission request.
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        FakeProjector.install(app)
        sc = ActivityScenario.launch(MainActivity::class.java)
        val entry = hasContentDescription(s(R.string.help_streaming_title))
        // Each poll advances the main looper by a second, so the scan, connection and screen
        // change posted there can run; waitUntil gives up after 10 seconds.
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            rule.onAllNodes(entry).fetchSemanticsNodes().isNotEmpty()
        }
        // The entry can lie below the visible area of a scrolling screen, so it is scrolled into
        // view before the click.
        rule.onNode(entry).performScrollTo().performClick()
    }

    /**
     * A substring match finds the message even inside longer text; 15 seconds leaves room for the
     * HTTP round trip.
     */
    private fun waitForText(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Only the message text of the "StreamingApi" tag is kept, so tests can compare lines
     * directly.
     */
    private fun logs() = ShadowLog.getLogsForTag("StreamingApi").map { it.msg }

    @Test
    fun screenStates() {
        openSearch()
        // Set after launch but before the first search, so the screen's search goes to the local
        // server.
        StreamingApi.proxyBaseUrl = server.baseUrl
        // hasSetTextAction matches the screen's one editable field.
        rule.onNode(hasSetTextAction()).performTextInput("orchard")
        rule.onNodeWithText(s(R.string.search_btn)).performClick()
        waitForText(s(R.string.search_no_streaming))
        // Replacement clears the earlier query; performTextInput would append to "orchard".
        rule.onNode(hasSetTextAction()).performTextReplacement("no such title")
        rule.onNodeWithText(s(R.string.search_btn)).performClick()
        waitForText(s(R.string.search_no_results))
        // With a blank proxy URL the same query is searched again and the screen must report the
        // missing API key.
        StreamingApi.proxyBaseUrl = ""
        rule.onNodeWithText(s(R.string.search_btn)).performClick()
        waitForText(s(R.string.search_api_key_missing))
    }

    @Test
    fun proxyAnswerIsUsedAsParsed() {
        // Any nonblank key, so a missing key can't explain an empty result here.
        StreamingApi.rapidApiKey = "key"
        StreamingApi.proxyBaseUrl = server.baseUrl
        // An empty proxy answer is a result: no fallback.
        assertTrue(StreamingApi.searchByTitle("no such title", "us").isEmpty())
        // No "Proxy failed" line proves the empty list came from the proxy answer itself.
        assertTrue(logs().none { it.startsWith("Proxy failed") })

        // The parser skips shows with a blank title and options with a blank link.
        val body = """{"results":[{"title":" "},{"title":"A","streamingOptions":[{"serviceId":"x","link":""},
            {"serviceId":"y","serviceName":"Y","type":"free","link":"L","quality":""}]}]}""".toByteArray()
        // Port 0 picks a free port; the only route is /search, and it answers the fixed body
        // whatever the query.
        val fixed = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The length sent matches the body, and use closes the response stream, which ends the
            // exchange.
            createContext("/search") { it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.use { o -> o.write(body) } }
            start()
        }
        StreamingApi.proxyBaseUrl = "http://127.0.0.1:${fixed.address.port}"
        val shows = StreamingApi.searchByTitle("a", "us")
        // stop(0) stops the server without waiting for open exchanges.
        fixed.stop(0)
        assertEquals(listOf("A"), shows.map { it.title })
        // Of the two shows only "A" survives, and of its two options only "y", whose link is
        // nonblank.
        assertEquals(listOf(StreamingOption("y", "Y", "free", "L", null, null)), shows[0].streamingOptions)
    }

    @Test
    fun failingProxyFallsBackAndBlankKeyGivesEmpty() {
        // Starts a second server only to take its URL and stop it, leaving a URL on a closed port,
        // so connecting is refused.
        val stopped = LocalServer().start().run { baseUrl.also { stop() } }
        // Not found (404), connection refused, unparsable URL.
        for (base in listOf(server.baseUrl + "/none", stopped, "not a url")) {
            // Cleared per case so takeLast(2) sees only this case's lines.
            ShadowLog.clear()
            StreamingApi.proxyBaseUrl = base
            assertTrue(StreamingApi.searchByTitle("charade", "us").isEmpty())
            // The base URL is the assertion message, naming the failing case; the lines show the
            // proxy failing, then the direct API stopping for lack of a key.
            assertEquals(base, listOf("Proxy failed, falling back to direct API", "RapidAPI key not set"), logs().takeLast(2))
        }
    }
}
