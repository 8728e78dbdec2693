/*
 * Drives MainActivity under Robolectric through the consent, permission, Bluetooth-enable, scan,
 * connect and reconnect flows. It checks both the Compose screen and the RemoteViewModel state.
 * Each test sets the privacy flag in shared preferences, installs a FakeProjector where a device
 * is needed, and grants or withholds the Bluetooth permissions before launching, because the first
 * screen shown depends on all three. Time is advanced by hand: idle moves the paused main looper
 * clock so scan timeouts, retries and reconnect delays fire, then waits for Compose to settle. The
 * Bluetooth shadows, reached through the shared adapter, change write results, scan callbacks and
 * adapter state partway through a test.
 */
package com.htc.btremote.remote

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.htc.btremote.common.BleConstants
import com.htc.btremote.common.ConnectionState.CONNECTED
import com.htc.btremote.common.ConnectionState.DISCONNECTED
import com.htc.btremote.common.ConnectionState.RECONNECTING
import com.htc.btremote.common.ConnectionState.SCANNING
import com.htc.btremote.common.DeviceProfile
import com.htc.btremote.common.RemoteCommand
import com.htc.btremote.remote.viewmodel.RemoteViewModel
import com.htc.btremote.stubs.FakeProjector
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidJUnit4::class)
class ConsentAndScanTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("bt_remote_prefs", Context.MODE_PRIVATE)
    /**
     * The same adapter the app gets from the Bluetooth service, so shadow changes made through it
     * are what the app sees.
     */
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val perms = arrayOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
    /**
     * Every test assigns this, through launch or directly, before the After method closes it.
     */
    private lateinit var sc: ActivityScenario<MainActivity>
    /**
     * Resolved once, on first use, from whatever activity sc holds at that moment; a later
     * relaunch would keep returning this first view model, so tests read vm only after their one
     * launch.
     */
    private val vm by lazy {
        lateinit var v: RemoteViewModel
        // onActivity runs the block on the main thread before returning, so v is set by the time
        // it is returned.
        sc.onActivity { v = ViewModelProvider(it)[RemoteViewModel::class.java] }
        v
    }

    @After
    fun close() = sc.close()

    private fun launch(accepted: Boolean = true) {
        // commit rather than apply stores the flag synchronously, so it is in place before the
        // activity reads it at launch.
        prefs.edit().putBoolean("privacy_accepted", accepted).commit()
        sc = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
    }

    private fun node(id: Int) = rule.onNodeWithText(app.getString(id))
    /**
     * Requires both the link text and a click action, so the lookup lands on the tappable link.
     */
    private fun link() = rule.onNode(hasText(app.getString(R.string.privacy_link)) and hasClickAction())
    private fun idle(seconds: Long) {
        // Advances the paused main looper's clock by the given seconds and runs every task that
        // falls due, such as delayed scan, retry and reconnect work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        rule.waitForIdle()
    }

    /** Answers the activity-result request the screen just started. */
    private fun answer(code: Int, data: Intent?, check: (Intent) -> Unit) = sc.onActivity {
        // Takes the most recent request started for a result. check runs on its intent before
        // receiveResult delivers the answer, so anything check sets up is already in place when
        // the screen handles the result.
        val req = shadowOf(it).nextStartedActivityForResult
        check(req.intent)
        shadowOf(it).receiveResult(req.intent, code, data)
    }.also { rule.waitForIdle() }

    /**
     * Text tapped in the scan list to pick the projector.
     */
    private val name = BleConstants.DEVICE_NAME_PREFIX + "_S950"

    /** Starts the app with the permissions granted, then taps the listed projector. */
    private fun connectThroughScan(profileId: String = "s950-1"): FakeProjector {
        // Installed before launch so the first scan already finds it.
        val projector = FakeProjector.install(app, profileId)
        // Granting before launch means the permission screen is skipped.
        shadowOf(app).grantPermissions(*perms)
        launch()
        rule.onNodeWithText(name).performClick()
        // One second of looper time lets the connection, and the profile loading that follows it,
        // complete.
        idle(1)
        return projector
    }

    @Test
    fun consentAgreeIsSavedAndNextStartSkipsIt() {
        shadowOf(app).grantPermissions(*perms)
        launch(accepted = false)
        // Scrolls the link into view before tapping it.
        link().performScrollTo().performClick()
        node(R.string.privacy_body).assertExists()
        node(R.string.help_close).performClick()
        node(R.string.privacy_agree).performClick()
        // The agreement is stored under the same key that launch seeds.
        assertTrue(prefs.getBoolean("privacy_accepted", false))
        node(R.string.scan_title).assertExists()
        // The scan screen's link opens the same policy view.
        link().performClick()
        node(R.string.privacy_body).assertExists()
        node(R.string.help_close).performClick()
        node(R.string.privacy_body).assertDoesNotExist()

        // Relaunched without launch, so the flag stored by the tap, not a seeded one, decides the
        // first screen.
        sc.close()
        sc = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
        node(R.string.scan_title).assertExists()
        node(R.string.privacy_agree).assertDoesNotExist()
    }

    @Test
    fun consentDisagreeFinishesActivity() {
        // No permissions are granted; the consent screen still comes first.
        launch(accepted = false)
        node(R.string.privacy_disagree).performClick()
        sc.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun scanListsProjectorAndTapConnects() {
        FakeProjector.install(app)
        shadowOf(app).grantPermissions(*perms)
        launch()
        // Each listed device shows its address and its signal strength formatted with
        // FakeProjector.RSSI.
        rule.onNodeWithText("AA:BB:CC:DD:EE:01").assertExists()
        rule.onNodeWithText(app.getString(R.string.scan_signal_strength, FakeProjector.RSSI)).assertExists()
        rule.onNodeWithText(name).performClick()
        idle(1)
        assertEquals(CONNECTED, vm.connectionState.value)
        // On to the remote screen.
        node(R.string.scan_title).assertDoesNotExist()
    }

    @Test
    fun profileIsLoadedAndLostLinkReconnects() {
        val projector = connectThroughScan("s950-2")
        // The s950-2 profile id is expected to load as DeviceProfile.S950_2.
        assertEquals(DeviceProfile.S950_2, vm.deviceProfile.value)
        projector.dropConnection()
        // Only a Compose idle and no clock advance, so the state read is the one just after the
        // drop, before any reconnect delay runs.
        rule.waitForIdle()
        assertEquals(RECONNECTING, vm.connectionState.value)
        // Two seconds of looper time let the reconnect finish; the loaded profile survives it.
        idle(2)
        assertEquals(CONNECTED, vm.connectionState.value)
        assertEquals(DeviceProfile.S950_2, vm.deviceProfile.value)
    }

    @Test
    fun projectorDecodesCommandMouseAndChunkedText() {
        val projector = connectThroughScan("s950-2")
        val text = "hello projector ".repeat(20) // 320 bytes: two chunks at MTU 247
        vm.sendCommand(RemoteCommand.NETFLIX)
        vm.sendMouseMove(3, -2)
        vm.sendText(text)
        rule.waitForIdle() // each write completes on the main thread
        // Each write is decoded into one line. The three sends arrive in call order, and the
        // 320-byte text comes back as a single line.
        assertEquals(listOf("command NETFLIX key 132", "mouse Move(dx=3, dy=-2)", "text $text"), projector.lines)
    }

    @Test
    fun writesRefusedWhileTheLinkIsBusyAreSentLaterInOrder() {
        val projector = connectThroughScan()
        // The shadow of the last GATT client opened to the projector's address, which is the one
        // the current connection uses.
        val gatt = shadowOf(shadowOf(adapter.getRemoteDevice(projector.address)).bluetoothGatts.last())
        // A read is in progress: the stack refuses writes for a moment.
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
        vm.sendText("hello")
        vm.sendCommand(RemoteCommand.NAV_OK)
        // Both sends were issued while writes returned busy; success is restored before any clock
        // advance.
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
        idle(1)
        // After one second both arrive, text before command, in the order they were called.
        assertEquals(listOf("text hello", "command NAV_OK key 23"), projector.lines)
    }

    @Test
    fun reconnectScanRestartsOnlyWhenItsOwnWindowEnds() {
        val projector = connectThroughScan()
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // The projector is switched off: it no longer advertises, then the link drops.
        ReflectionHelpers.getField<MutableSet<*>>(scanner, "scanResults").clear()
        projector.dropConnection()
        idle(1)
        // single() fails unless exactly one scan callback is registered, so this also checks that
        // the reconnect started exactly one scan.
        val first = scanner.scanCallbacks.single()
        // The failure is injected by calling the callback directly.
        first.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        idle(4) // scanning again 3 s after the failure
        val second = scanner.scanCallbacks.single()
        // A different callback object shows the scan was started again rather than the old one
        // being kept.
        assertNotSame(first, second)
        idle(8) // past the first scan's window, within the second's
        // Timeline: drop at 0 s, failure at about 1 s, second scan at about 4 s, clock now near 13
        // s. The second callback still being the only one shows the first scan's expiry neither
        // stopped nor replaced it.
        assertSame(second, scanner.scanCallbacks.single())
        assertEquals(RECONNECTING, vm.connectionState.value)
    }

    @Test
    fun failedScanIsNotRetriedAfterTheUserConnects() {
        FakeProjector.install(app)
        shadowOf(app).grantPermissions(*perms)
        launch()
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // The stack fails the scan's registration (a retry is due in 1 s), and the user taps first.
        val failed = scanner.scanCallbacks.single()
        failed.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)
        rule.onNodeWithText(name).performClick()
        // Two seconds runs past the one-second retry time.
        idle(2)
        assertEquals(CONNECTED, vm.connectionState.value)
        // The set still holding only the failed callback shows that no retry callback was
        // registered after the connect.
        assertEquals(setOf(failed), scanner.scanCallbacks) // no scan was started again
    }

    @Test
    fun autoConnectsOnlyWithExactlyOneDevice() {
        val first = FakeProjector.install(app)
        shadowOf(app).grantPermissions(*perms)
        launch()
        idle(2)
        // With one device found, the app connects by itself within two seconds and records that
        // device's address.
        assertEquals(first.address, vm.autoConnectedAddress.value)
        assertEquals(CONNECTED, vm.connectionState.value)
        node(R.string.scan_title).assertDoesNotExist()

        vm.disconnect()
        rule.waitForIdle() // the shadow's late disconnect callback
        // A second device is added after the disconnect, so the next scan finds two.
        FakeProjector.install(app, address = "AA:BB:CC:DD:EE:02")
        vm.startScan()
        // Both devices are listed straight after startScan, before any clock advance.
        assertEquals(2, vm.devices.value.size)
        // Three seconds, longer than the single-device case needed, still bring no auto-connect
        // when two devices are listed.
        idle(3)
        assertNull(vm.autoConnectedAddress.value)
        assertEquals(SCANNING, vm.connectionState.value)
        // The scan timeout with two devices connects to none.
        idle(15)
        assertEquals(DISCONNECTED, vm.connectionState.value)
    }

    @Test
    fun deniedPermissionShowsDeniedTextAndOpensSettings() {
        // Adapter on but no permissions granted, so the permission screen shows.
        shadowOf(adapter).setEnabled(true)
        launch()
        node(R.string.perm_title).assertExists()
        node(R.string.perm_grant).performClick()
        // Answers in the multiple-permissions request format: the names extra plus a results array
        // in which -1 is PackageManager.PERMISSION_DENIED for both.
        answer(Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(-1, -1))) {
            // The request asks for scan and connect, in that order.
            assertEquals(perms.toList(), it.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
        }
        node(R.string.perm_denied_title).assertExists()
        node(R.string.perm_open_settings).performClick()
        // Open settings starts the app-details settings page for this package.
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        // Allowed in the settings: back in the app, scanning starts.
        shadowOf(app).grantPermissions(*perms)
        // STARTED pauses the activity and RESUMED resumes it, as on a return from settings; the
        // permissions are now granted and scanning begins.
        sc.moveToState(Lifecycle.State.STARTED)
        sc.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        assertEquals(SCANNING, vm.connectionState.value)
    }

    @Test
    fun bluetoothOffAsksToEnableAndTurningItOffDisconnects() {
        // Permissions granted but the adapter left off, so the enable prompt shows.
        shadowOf(app).grantPermissions(*perms)
        launch()
        node(R.string.bt_off_title).assertExists()
        node(R.string.bt_off_enable).performClick()
        // The user allows it: the adapter comes on with the projector nearby.
        answer(Activity.RESULT_OK, null) {
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, it.action)
            // Installed inside check, before the result is delivered, so the projector is already
            // present when scanning begins after Bluetooth comes on.
            FakeProjector.install(app)
        }
        rule.onNodeWithText(name).performClick()
        idle(1)
        assertEquals(CONNECTED, vm.connectionState.value)

        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)
        // The state-change broadcast is sent alongside the shadow's setState so the app's receiver
        // learns of the change.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        // Five seconds let the teardown finish before the state is read.
        idle(5)
        assertEquals(DISCONNECTED, vm.connectionState.value)
    }

    @Test
    fun scanTimeoutEndsSearchAndScanStartsAgain() {
        shadowOf(app).grantPermissions(*perms)
        // Permissions granted and adapter on, but no projector installed, so the scan finds
        // nothing.
        shadowOf(adapter).setEnabled(true)
        launch()
        node(R.string.scan_searching).assertExists()
        node(R.string.scan_empty_searching).assertExists()
        // Fifteen seconds of looper time run past the scan timeout.
        idle(15)
        assertEquals(DISCONNECTED, vm.connectionState.value)
        node(R.string.scan_empty).assertExists()
        node(R.string.scan_start).performClick()
        // Tapping start sets SCANNING at once, with no clock advance.
        assertEquals(SCANNING, vm.connectionState.value)
    }
}
