/*
 * Drives a Bluetooth LE remote-control screen: it scans with BleScanner, connects and sends input
 * with BleClient, and publishes connection state, found devices, errors, the device profile and
 * the auto-connected address as StateFlows. Callbacks wired in init turn scanner and client events
 * into that state. When a scan finds exactly one device, a delayed task on the main looper
 * connects to it. A second device cancels that task. A scan timeout with one device connects at
 * once. Command and mouse methods pass straight through to the client.
 */
package com.htc.btremote.remote.viewmodel

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import com.htc.btremote.common.ConnectionState
import com.htc.btremote.common.DeviceProfile
import com.htc.btremote.common.RemoteCommand
import com.htc.btremote.remote.ble.BleClient
import com.htc.btremote.remote.ble.BleScanner
import com.htc.btremote.remote.ble.ScannedDevice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RemoteViewModel(app: Application) : AndroidViewModel(app) {

    private val scanner = BleScanner(app)
    private val client = BleClient(app)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the one queued auto-connect task so it can be removed from the handler; null when none
     * is queued.
     */
    private var autoConnectRunnable: Runnable? = null

    companion object {
        private const val AUTO_CONNECT_DELAY = 2000L
    }

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private val _devices = MutableStateFlow<List<ScannedDevice>>(emptyList())
    val devices: StateFlow<List<ScannedDevice>> = _devices.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _deviceProfile = MutableStateFlow(DeviceProfile.DEFAULT)
    val deviceProfile: StateFlow<DeviceProfile> = _deviceProfile.asStateFlow()

    /** 記錄自動連接的裝置位址 */
    private val _autoConnectedAddress = MutableStateFlow<String?>(null)
    val autoConnectedAddress: StateFlow<String?> = _autoConnectedAddress.asStateFlow()

    /**
     * Keyed by address, so a device reported again replaces its entry and size counts distinct
     * devices.
     */
    private val deviceMap = mutableMapOf<String, ScannedDevice>()

    init {
        // Example: the first report of A schedules the 2000 ms connect; a later report of A only
        // refreshes its entry and RSSI ordering; a report of B makes size 2 and cancels the task,
        // leaving connection to an explicit connectDevice call.
        scanner.onDeviceFound = { device ->
            val wasEmpty = deviceMap.isEmpty()
            deviceMap[device.address] = device
            _devices.value = deviceMap.values.toList().sortedByDescending { it.rssi }

            // Auto-connect only while exactly one device has been found
            if (wasEmpty) {
                scheduleAutoConnect()
            } else if (deviceMap.size > 1) {
                cancelAutoConnect()
            }
        }

        scanner.onScanError = { msg ->
            _errorMessage.value = msg
            _connectionState.value = ConnectionState.DISCONNECTED
        }

        // Acts only while still scanning, so a timeout after a connect or stopScan changes
        // nothing; with exactly one device it connects now instead of waiting out the delay.
        scanner.onScanTimeout = {
            if (_connectionState.value == ConnectionState.SCANNING) {
                if (deviceMap.size == 1) {
                    performAutoConnect()
                } else {
                    _connectionState.value = ConnectionState.DISCONNECTED
                }
            }
        }

        client.onStateChange = { state ->
            _connectionState.value = state
            if (state == ConnectionState.DISCONNECTED) {
                // A disconnect drops any profile loaded from the last device.
                _deviceProfile.value = DeviceProfile.DEFAULT
            }
        }
        client.onProfileLoaded = { profile ->
            _deviceProfile.value = profile
        }
    }

    private fun scheduleAutoConnect() {
        cancelAutoConnect()
        val runnable = Runnable { performAutoConnect() }
        autoConnectRunnable = runnable
        handler.postDelayed(runnable, AUTO_CONNECT_DELAY)
    }

    private fun cancelAutoConnect() {
        autoConnectRunnable?.let { handler.removeCallbacks(it) }
        autoConnectRunnable = null
    }

    private fun performAutoConnect() {
        // Cleared first because this runs either from the posted task or from the scan timeout;
        // the checks below make it do nothing once scanning has ended or more than one device is
        // known.
        autoConnectRunnable = null
        if (_connectionState.value != ConnectionState.SCANNING) return
        if (deviceMap.size != 1) return

        val device = deviceMap.values.first()
        _autoConnectedAddress.value = device.address
        connectDevice(device.address)
    }

    fun clearError() {
        _errorMessage.value = null
    }

    fun startScan() {
        // Cancelled before the map is cleared, so a task left from an earlier scan cannot fire on
        // a device found in the new one.
        cancelAutoConnect()
        _autoConnectedAddress.value = null
        deviceMap.clear()
        _devices.value = emptyList()
        _connectionState.value = ConnectionState.SCANNING
        scanner.startScan()
    }

    fun stopScan() {
        scanner.stopScan()
        // Any state other than scanning is left as it is.
        if (_connectionState.value == ConnectionState.SCANNING) {
            _connectionState.value = ConnectionState.DISCONNECTED
        }
    }

    fun connectDevice(address: String) {
        // Scanning is stopped first so it does not keep running while the client connects.
        scanner.stopScan()
        client.connect(address)
    }

    fun disconnect() {
        client.disconnect()
    }

    // Remote commands
    fun sendCommand(cmd: RemoteCommand) = client.sendCommand(cmd)
    fun sendText(text: String) = client.sendText(text)
    fun sendDeepLink(uri: String) = client.sendDeepLink(uri)
    fun sendCommandMeta(meta: String) = client.sendCommandMeta(meta)

    // Mouse commands
    fun sendMouseMove(dx: Int, dy: Int) = client.sendMouseMove(dx, dy)
    fun sendMouseClick() = client.sendMouseClick()
    fun sendMouseRightClick() = client.sendMouseRightClick()
    fun sendMouseScroll(amount: Int) = client.sendMouseScroll(amount)
    fun sendMouseHScroll(amount: Int) = client.sendMouseHScroll(amount)
    fun sendMouseDown() = client.sendMouseDown()
    fun sendMouseUp() = client.sendMouseUp()

    fun isConnected(): Boolean = client.isConnected()

    override fun onCleared() {
        // The queued task is removed so it cannot call connectDevice after the scanner and client
        // are shut down.
        cancelAutoConnect()
        scanner.stopScan()
        client.close()
        super.onCleared()
    }
}
