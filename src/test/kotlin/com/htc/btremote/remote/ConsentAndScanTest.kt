package com.htc.btremote.remote

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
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
import com.htc.btremote.common.ConnectionState.DISCONNECTED
import com.htc.btremote.common.ConnectionState.SCANNING
import com.htc.btremote.remote.viewmodel.RemoteViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ConsentAndScanTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("bt_remote_prefs", Context.MODE_PRIVATE)
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val perms = arrayOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
    private lateinit var sc: ActivityScenario<MainActivity>
    private val vm by lazy {
        lateinit var v: RemoteViewModel
        sc.onActivity { v = ViewModelProvider(it)[RemoteViewModel::class.java] }
        v
    }

    private fun launch(accepted: Boolean = true) {
        prefs.edit().putBoolean("privacy_accepted", accepted).commit()
        sc = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
    }

    private fun node(id: Int) = rule.onNodeWithText(app.getString(id))
    private fun link() = rule.onNode(hasText(app.getString(R.string.privacy_link)) and hasClickAction())
    private fun idle(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        rule.waitForIdle()
    }

    /** Answers the activity-result request the screen just started. */
    private fun answer(code: Int, data: Intent?, check: (Intent) -> Unit) = sc.onActivity {
        val req = shadowOf(it).nextStartedActivityForResult
        check(req.intent)
        shadowOf(it).receiveResult(req.intent, code, data)
    }.also { rule.waitForIdle() }

    @Test
    fun consentAgreeIsSavedAndNextStartSkipsIt() {
        shadowOf(app).grantPermissions(*perms)
        launch(accepted = false)
        link().performScrollTo().performClick()
        node(R.string.privacy_body).assertExists()
        node(R.string.help_close).performClick()
        node(R.string.privacy_agree).performClick()
        assertTrue(prefs.getBoolean("privacy_accepted", false))
        node(R.string.scan_title).assertExists()
        // The scan screen's link opens the same policy view.
        link().performClick()
        node(R.string.privacy_body).assertExists()
        node(R.string.help_close).performClick()
        node(R.string.privacy_body).assertDoesNotExist()

        sc.close()
        sc = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
        node(R.string.scan_title).assertExists()
        node(R.string.privacy_agree).assertDoesNotExist()
    }

    @Test
    fun consentDisagreeFinishesActivity() {
        launch(accepted = false)
        node(R.string.privacy_disagree).performClick()
        sc.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun deniedPermissionShowsDeniedTextAndOpensSettings() {
        shadowOf(adapter).setEnabled(true)
        launch()
        node(R.string.perm_title).assertExists()
        node(R.string.perm_grant).performClick()
        answer(Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(-1, -1))) {
            assertEquals(perms.toList(), it.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
        }
        node(R.string.perm_denied_title).assertExists()
        node(R.string.perm_open_settings).performClick()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        // Allowed in the settings: back in the app, scanning starts.
        shadowOf(app).grantPermissions(*perms)
        sc.moveToState(Lifecycle.State.STARTED)
        sc.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        assertEquals(SCANNING, vm.connectionState.value)
    }

    @Test
    fun bluetoothOffAsksToEnable() {
        shadowOf(app).grantPermissions(*perms)
        launch()
        node(R.string.bt_off_title).assertExists()
        node(R.string.bt_off_enable).performClick()
        answer(Activity.RESULT_OK, null) {
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, it.action)
            shadowOf(adapter).setEnabled(true)
        }
        assertEquals(SCANNING, vm.connectionState.value)
    }

    @Test
    fun scanTimeoutEndsSearchAndScanStartsAgain() {
        shadowOf(app).grantPermissions(*perms)
        shadowOf(adapter).setEnabled(true)
        launch()
        node(R.string.scan_searching).assertExists()
        node(R.string.scan_empty_searching).assertExists()
        idle(15)
        assertEquals(DISCONNECTED, vm.connectionState.value)
        node(R.string.scan_empty).assertExists()
        node(R.string.scan_start).performClick()
        assertEquals(SCANNING, vm.connectionState.value)
    }
}
