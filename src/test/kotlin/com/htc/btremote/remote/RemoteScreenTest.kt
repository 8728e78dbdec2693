package com.htc.btremote.remote

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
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
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.htc.btremote.remote.streaming.StreamingApi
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(AndroidJUnit4::class)
class RemoteScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("bt_remote_prefs", Context.MODE_PRIVATE)
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private lateinit var projector: FakeProjector
    private lateinit var sc: ActivityScenario<MainActivity>

    /** Starts the app as a user would: the scan finds the one projector and connects by itself. */
    private fun open(profile: String = "s950-1") {
        prefs.edit().putBoolean("privacy_accepted", true).commit()
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        projector = FakeProjector.install(app, profile)
        start()
    }

    @After
    fun close() = sc.close()

    private fun start() {
        sc = ActivityScenario.launch(MainActivity::class.java)
        idle(3)
        awaitConnected()
    }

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
    private fun tab(id: Int) = text(id).performScrollTo().performClick().also { idle() }

    /** Decoded lines without key codes; a mouse packet that also reads as a media key keeps its mouse reading. */
    private fun sent() = projector.lines.map { it.substringAfter("| ").substringBefore(" key ") }

    @Test
    fun remoteTabButtonsReachTheProjector() {
        open()
        key(R.string.btn_up).performClick()
        key(R.string.btn_ok).performClick()
        key(R.string.btn_power).performClick()
        key(R.string.btn_input_source).performClick()
        key(R.string.btn_netflix).performScrollTo().performClick()
        key(R.string.btn_usb).performScrollTo().performClick()
        key(R.string.btn_voice).performScrollTo().performClick()
        idle()
        assertEquals(
            listOf("command NAV_UP", "command NAV_OK", "command POWER", "command INPUT_SOURCE", "command NETFLIX", "command USB", "command VOICE"),
            sent(),
        )
    }

    @Test
    fun streamingEntryOpensTheSearchAndSendsTheLink() {
        val server = LocalServer().start()
        try {
            open()
            StreamingApi.proxyBaseUrl = server.baseUrl
            key(R.string.help_streaming_title).performScrollTo().performClick()
            rule.onNode(hasSetTextAction()).performTextInput("charade")
            text(R.string.search_btn).performClick()
            rule.waitUntil(15_000) { idle(); rule.onAllNodesWithText("Apple TV", substring = true).fetchSemanticsNodes().isNotEmpty() }
            text(R.string.search_on_youtube).performClick()
            idle()
            assertEquals(listOf("deeplink https://www.youtube.com/results?search_query=charade"), sent())
        } finally {
            server.stop()
        }
    }

    @Test
    fun focusButtonsOnlyWhereTheProfileHasFocus() {
        open("s950-1")
        key(R.string.btn_usb).assertExists()
        assertTrue(rule.onAllNodesWithContentDescription(app.getString(R.string.btn_focus_up)).fetchSemanticsNodes().isEmpty())
        sc.close()
        open("s950-2")
        key(R.string.btn_focus_up).performScrollTo().performClick()
        key(R.string.btn_focus_down).performClick()
        assertEquals(listOf("command FOCUS_UP", "command FOCUS_DOWN"), sent())
    }

    @Test
    fun longOkSendsOnlyTheLongCommand() {
        open()
        key(R.string.btn_ok).performTouchInput { longClick() }
        idle()
        assertEquals(listOf("command NAV_OK_LONG"), sent())
    }

    @Test
    fun heldVolumeRepeatsAndATapSendsOnce() {
        open()
        key(R.string.btn_vol_up).performScrollTo().performClick()
        assertEquals(listOf("command VOL_UP"), sent())
        key(R.string.btn_vol_down).performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(1000)
        key(R.string.btn_vol_down).performTouchInput { up() }
        idle()
        val downs = sent().count { it == "command VOL_DOWN" }
        assertTrue("repeats: $downs", downs >= 5)
        // Mute does not repeat.
        key(R.string.btn_mute).performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(1000)
        key(R.string.btn_mute).performTouchInput { up() }
        idle()
        assertEquals(1, sent().count { it == "command VOL_MUTE" })
    }

    @Test
    fun keyboardShiftAndSymbolPages() {
        open()
        tab(R.string.tab_keyboard)
        rule.onNodeWithText("q").performClick()
        rule.onNodeWithContentDescription("Shift").performClick()
        rule.onNodeWithText("A").performClick()
        rule.onNodeWithText("s").performClick() // shift went off after one letter
        rule.onNodeWithText("?123").performClick()
        rule.onNodeWithText("7").performClick()
        rule.onNodeWithText("=\\<").performClick()
        rule.onNodeWithText("€").performClick()
        rule.onNodeWithText("space").performClick()
        rule.onNodeWithContentDescription("Delete").performClick()
        idle()
        assertEquals(
            listOf("text q", "text A", "text s", "text 7", "text €", "command KEY_SPACE", "command KEY_DEL"),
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
        pad.performTouchInput { down(center); repeat(5) { moveBy(Offset(20f, 10f)) }; up() }
        idle()
        val after = sent().drop(1)
        assertTrue(after.toString(), after.isNotEmpty() && after.all { it.startsWith("mouse Move(") })
        pad.performTouchInput {
            down(0, center); down(1, center + Offset(40f, 0f))
            repeat(4) { moveBy(0, Offset(0f, -20f)); moveBy(1, Offset(0f, -20f)) }
            up(0); up(1)
        }
        text(R.string.touchpad_right_click).performClick()
        idle()
        assertEquals(listOf("mouse Scroll(amount=1)", "mouse Scroll(amount=1)", "mouse RightClick"), sent().drop(1 + after.size))
    }

    @Test
    fun airMouseSwipesGiveTheirDirectionAndGyroscopeMoves() {
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)
        shadowOf(sm).addSensor(gyro)
        open()
        tab(R.string.tab_airmouse)
        val pad = text(R.string.airmouse_hint)
        pad.performTouchInput { down(center); moveBy(Offset(150f, 10f)); up() }
        pad.performTouchInput { down(center); moveBy(Offset(-10f, -150f)); up() }
        pad.performTouchInput { click() }
        idle()
        assertEquals(listOf("command NAV_RIGHT", "command NAV_UP", "mouse Click"), sent())
        text(R.string.airmouse_start).performClick()
        idle()
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(floatArrayOf(0f, 0f, -1f)).build())
        idle()
        assertEquals("mouse Move(dx=4, dy=0)", sent().last())
    }

    @Test
    fun textTabSendsLongNonAsciiTextAndNothingWhenEmpty() {
        open()
        tab(R.string.tab_text)
        text(R.string.btn_send).performClick()
        val long = "Grüße, 投影機 ✓ ".repeat(20)
        rule.onNode(hasSetTextAction()).performTextInput(long)
        text(R.string.btn_send).performClick()
        text(R.string.btn_clear).performClick()
        text(R.string.btn_send).performClick()
        idle()
        assertTrue(long.toByteArray().size > 243)
        assertEquals(listOf("text $long"), sent())
    }

    @Test
    fun themeToggleIsSavedAcrossRestart() {
        open()
        val before = prefs.getBoolean("dark_theme", false)
        key(R.string.toggle_theme).performClick()
        assertEquals(!before, prefs.getBoolean("dark_theme", before))
        sc.close()
        start()
        // The restarted app starts from the saved choice, so one more toggle goes back.
        key(R.string.toggle_theme).performClick()
        assertEquals(before, prefs.getBoolean("dark_theme", !before))
    }

    @Test
    fun disconnectAndBluetoothOffReturnToTheScanScreen() {
        open()
        key(R.string.disconnect).performClick()
        idle()
        key(R.string.disconnect).assertDoesNotExist()
        idle(3) // the scan finds the projector again and connects by itself
        awaitConnected()
        shadowOf(adapter).setEnabled(false)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        idle()
        key(R.string.disconnect).assertDoesNotExist()
        text(R.string.scan_title).assertExists()
    }
}
