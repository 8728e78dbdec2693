/*
 * Tests the remote-control screens end to end. Each test starts MainActivity with consent set,
 * permissions granted and one FakeProjector installed, waits for the scan to connect by itself,
 * then uses keys, tabs, the touchpad or the air mouse and compares what the projector decoded.
 * sent reduces the fake's lines to their decoded text, so expected lists read as command, mouse,
 * text or deeplink entries. The main looper clock is advanced through idle, and for held buttons
 * the Compose main clock is advanced by hand. Other tests cover the streaming search against a
 * LocalServer, the theme toggle across a restart, and the return to the scan screen.
 */
package com.htc.btremote.remote

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.htc.btremote.common.ConnectionState
import com.htc.btremote.remote.streaming.StreamingApi
import com.htc.btremote.remote.viewmodel.RemoteViewModel
import com.htc.btremote.stubs.FakeProjector
import com.htc.btremote.stubs.LocalServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(AndroidJUnit4::class)
class RemoteScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("bt_remote_prefs", Context.MODE_PRIVATE)
    /**
     * Replaced on each open, so sent reads the projector from the latest launch.
     */
    private lateinit var projector: FakeProjector
    private lateinit var sc: ActivityScenario<MainActivity>

    /** Starts the app as a user would: the scan finds the one projector and connects by itself. */
    private fun open(profile: String = "s950-1") {
        // Committed before launch so the consent screen is skipped.
        prefs.edit().putBoolean("privacy_accepted", true).commit()
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        projector = FakeProjector.install(app, profile)
        start()
    }

    @After
    fun close() = sc.close()

    private fun start() {
        sc = ActivityScenario.launch(MainActivity::class.java)
        // Three seconds of looper time cover the scan and the automatic connect; awaitConnected
        // then polls for the connected status.
        idle(3)
        awaitConnected()
    }

    /**
     * Each poll runs the looper tasks due at the current time (idle with 0 s) until the status
     * shows, for up to 5 s.
     */
    private fun awaitConnected() = rule.waitUntil(5000) {
        idle()
        rule.onAllNodesWithText(app.getString(R.string.status_connected)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun idle(seconds: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        rule.waitForIdle()
    }

    private fun text(id: Int) = rule.onNodeWithText(app.getString(id))
    private fun key(id: Int) = rule.onNodeWithContentDescription(app.getString(id))
    /**
     * Idles after switching tabs so the new tab is composed before the next lookup.
     */
    private fun tab(id: Int) = text(id).performClick().also { idle() }

    /** Decoded lines; a mouse packet that also reads as a media key keeps its mouse reading. */
    private fun sent() = projector.lines.map { it.substringAfter("| ") }

    private fun state(): ConnectionState {
        lateinit var s: ConnectionState
        // A new ViewModelProvider on the current activity, so after a relaunch it reads the new
        // activity's view model.
        sc.onActivity { s = ViewModelProvider(it)[RemoteViewModel::class.java].connectionState.value }
        return s
    }

    /** Whether the screen's background, at its left edge halfway down, is dark. */
    private fun looksDark(): Boolean {
        var dark = false
        sc.onActivity {
            val v = it.window.decorView
            // Renders the whole decor view into a bitmap; the pixel at x 2, halfway down, counts
            // as dark when its luminance is below 0.5.
            val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bitmap))
            dark = Color.luminance(bitmap.getPixel(2, v.height / 2)) < 0.5f
        }
        return dark
    }

    @Test
    fun remoteTabButtonsReachTheProjector() {
        open()
        key(R.string.btn_up).performClick()
        key(R.string.btn_ok).performClick()
        key(R.string.btn_power).performClick()
        key(R.string.btn_input_source).performClick()
        // Keys lower on the screen are scrolled into view first.
        key(R.string.btn_netflix).performScrollTo().performClick()
        key(R.string.btn_usb).performScrollTo().performClick()
        key(R.string.btn_voice).performScrollTo().performClick()
        // One idle after all the taps; the writes are then expected in tap order.
        idle()
        // S950 key codes where it has its own (input source, Netflix), the standard ones elsewhere.
        assertEquals(
            listOf("command NAV_UP key 19", "command NAV_OK key 23", "command POWER key 26", "command INPUT_SOURCE key 178",
                "command NETFLIX key 132", "command USB key 351", "command VOICE key 231"),
            sent(),
        )
    }

    @Test
    fun streamingEntryOpensTheSearchAndSendsTheLink() {
        val server = LocalServer().start()
        try {
            open()
            // Set after open and before the search runs.
            StreamingApi.proxyBaseUrl = server.baseUrl
            key(R.string.help_streaming_title).performScrollTo().performClick()
            rule.onNode(hasSetTextAction()).performTextInput("charade")
            text(R.string.search_btn).performClick()
            // Polls for up to 15 s, advancing the looper each time, until results mentioning Apple
            // TV appear.
            rule.waitUntil(15_000) { idle(); rule.onAllNodesWithText("Apple TV", substring = true).fetchSemanticsNodes().isNotEmpty() }
            // Only the Netflix entry inside the dialog matches, not other Netflix text on screen.
            rule.onNode(hasText("Netflix", substring = true) and hasAnyAncestor(isDialog())).performClick()
            text(R.string.search_on_youtube).performClick()
            idle()
            // Each choice goes out as a deeplink: the chosen provider's link first, then a YouTube
            // search for the query.
            assertEquals(
                listOf("deeplink https://www.netflix.com/title/60001963", "deeplink https://www.youtube.com/results?search_query=charade"),
                sent(),
            )
        } finally {
            server.stop()
        }
    }

    @Test
    fun focusButtonsOnlyWhereTheProfileHasFocus() {
        open("s950-1")
        key(R.string.btn_usb).assertExists()
        // s950-1 shows the USB key but no focus keys.
        assertTrue(rule.onAllNodesWithContentDescription(app.getString(R.string.btn_focus_up)).fetchSemanticsNodes().isEmpty())
        // Closed before the second open, which reassigns sc and projector; the After method closes
        // only the second scenario, and sent reads the second projector.
        sc.close()
        // An H726 profile sends the standard key codes.
        open("h726-2")
        key(R.string.btn_focus_up).performScrollTo().performClick()
        key(R.string.btn_focus_down).performClick()
        assertEquals(listOf("command FOCUS_UP key 317", "command FOCUS_DOWN key 318"), sent())
    }

    @Test
    fun longOkSendsOnlyTheLongCommand() {
        open()
        key(R.string.btn_ok).performTouchInput { longClick() }
        idle()
        // A long press sends NAV_OK_LONG and not the short NAV_OK.
        assertEquals(listOf("command NAV_OK_LONG key 0"), sent())
    }

    @Test
    fun heldVolumeRepeatsAndATapSendsOnce() {
        open()
        key(R.string.btn_vol_up).performScrollTo().performClick()
        assertEquals(listOf("command VOL_UP key 24"), sent())
        key(R.string.btn_vol_down).performTouchInput { down(center) }
        // The Compose clock moves 1000 ms while the button is held down.
        rule.mainClock.advanceTimeBy(1000)
        key(R.string.btn_vol_down).performTouchInput { up() }
        idle()
        val downs = sent().count { it == "command VOL_DOWN key 25" }
        // At least five VOL_DOWN lines in that second count as repeating; the failure message
        // shows the count.
        assertTrue("repeats: $downs", downs >= 5)
        // Mute does not repeat.
        key(R.string.btn_mute).performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(1000)
        key(R.string.btn_mute).performTouchInput { up() }
        idle()
        // Mute held for the same time gives exactly one line.
        assertEquals(1, sent().count { it == "command VOL_MUTE key 164" })
    }

    @Test
    fun keyboardShiftAndSymbolPages() {
        open()
        tab(R.string.tab_keyboard)
        rule.onNodeWithText("q").performClick()
        rule.onNodeWithContentDescription("Shift").performClick()
        rule.onNodeWithText("A").performClick()
        rule.onNodeWithText("s").performClick() // shift went off after one letter
        // "?123" opens the symbols page, and "=\<" opens a further page that holds "€".
        rule.onNodeWithText("?123").performClick()
        rule.onNodeWithText("7").performClick()
        rule.onNodeWithText("=\\<").performClick()
        rule.onNodeWithText("€").performClick()
        // Space and delete go out as key commands, while letters and symbols go out as text.
        rule.onNodeWithText("space").performClick()
        rule.onNodeWithContentDescription("Delete").performClick()
        idle()
        assertEquals(
            listOf("text q", "text A", "text s", "text 7", "text €", "command KEY_SPACE key 62", "command KEY_DEL key 67"),
            sent(),
        )
    }

    @Test
    fun touchpadTapClicksAndDragMovesWithoutClick() {
        open()
        tab(R.string.tab_touchpad)
        val pad = text(R.string.touchpad_hint)
        pad.performTouchInput { click() }
        idle()
        assertEquals(listOf("mouse Click"), sent())
        // Five moves of (20, 10) px drag the pointer without any click being sent.
        pad.performTouchInput { down(center); repeat(5) { moveBy(Offset(20f, 10f)) }; up() }
        idle()
        // drop(1) skips the Click from the tap.
        val after = sent().drop(1)
        assertTrue(after.toString(), after.isNotEmpty() && after.all { it.startsWith("mouse Move(") })
        pad.performTouchInput {
            // Two pointers 40 px apart move up together in four steps of 20 px; this is expected
            // to produce two Scroll(amount=1) lines.
            down(0, center); down(1, center + Offset(40f, 0f))
            repeat(4) { moveBy(0, Offset(0f, -20f)); moveBy(1, Offset(0f, -20f)) }
            up(0); up(1)
        }
        text(R.string.touchpad_right_click).performClick()
        idle()
        // drop(1 + after.size) skips the tap and drag lines.
        assertEquals(listOf("mouse Scroll(amount=1)", "mouse Scroll(amount=1)", "mouse RightClick"), sent().drop(1 + after.size))
    }

    @Test
    fun airMouseSwipesGiveTheirDirectionAndGyroscopeMoves() {
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)
        // Added before open so the sensor is present when the app starts.
        shadowOf(sm).addSensor(gyro)
        open()
        tab(R.string.tab_airmouse)
        val pad = text(R.string.airmouse_hint)
        // A 150 px swipe right becomes NAV_RIGHT and a 150 px swipe up becomes NAV_UP; the small
        // cross offsets of 10 px do not change the direction.
        pad.performTouchInput { down(center); moveBy(Offset(150f, 10f)); up() }
        pad.performTouchInput { down(center); moveBy(Offset(-10f, -150f)); up() }
        pad.performTouchInput { click() }
        idle()
        assertEquals(listOf("command NAV_RIGHT key 22", "command NAV_UP key 19", "mouse Click"), sent())
        text(R.string.airmouse_start).performClick()
        idle()
        // After air mouse is started, a reading of -1 on the z axis alone gives a horizontal move
        // of 4 and no vertical move.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(floatArrayOf(0f, 0f, -1f)).build())
        idle()
        assertEquals("mouse Move(dx=4, dy=0)", sent().last())
    }

    @Test
    fun textTabSendsLongNonAsciiTextAndNothingWhenEmpty() {
        open()
        tab(R.string.tab_text)
        // Send with an empty field sends nothing.
        text(R.string.btn_send).performClick()
        // Mixed scripts make the UTF-8 byte count larger than the character count.
        val long = "Grüße, 投影機 ✓ ".repeat(20)
        rule.onNode(hasSetTextAction()).performTextInput(long)
        text(R.string.btn_send).performClick()
        text(R.string.btn_clear).performClick()
        text(R.string.btn_send).performClick()
        idle()
        // More than 243 bytes in UTF-8, yet the text arrives as one line; the send after Clear
        // adds nothing.
        assertTrue(long.toByteArray().size > 243)
        assertEquals(listOf("text $long"), sent())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themeToggleIsSavedAcrossRestart() {
        open()
        val dark = looksDark()
        key(R.string.toggle_theme).performClick()
        idle()
        assertEquals(!dark, looksDark())
        sc.close()
        // start relaunches and reconnects to the projector already installed without seeding
        // anything again, so the theme shown comes from what the toggle saved.
        start()
        assertEquals(!dark, looksDark())
    }

    @Test
    fun disconnectAndBackStayDisconnectedOnTheScanScreen() {
        open()
        key(R.string.disconnect).performClick()
        // Three seconds let the disconnect and the switch to the scan screen finish.
        idle(3)
        text(R.string.scan_title).assertExists()
        // Start scan shows instead of a running scan, and the state is DISCONNECTED.
        text(R.string.scan_start).assertExists()
        assertEquals(ConnectionState.DISCONNECTED, state())
        // The list is kept: the projector is tapped again, then left with Back.
        rule.onNodeWithText(projector.address).performClick()
        awaitConnected()
        // Back from the remote screen leads to the scan screen and disconnects again.
        sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        idle(3)
        text(R.string.scan_title).assertExists()
        assertEquals(ConnectionState.DISCONNECTED, state())
    }
}
