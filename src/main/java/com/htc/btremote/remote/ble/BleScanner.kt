/*
 * Runs a BLE scan filtered to devices that advertise the service UUID from BleConstants, and
 * reports each hit through onDeviceFound. startScan first calls stopScan, then registers a new
 * ScanCallback and posts a 15-second timeout on a main-looper Handler; when the timeout fires, it
 * stops the scan and calls onScanTimeout. Registration failures and thrown exceptions are retried
 * after one second, sharing retryCount, before onScanError is raised. stopScan clears every
 * pending handler message, so it cancels both the timeout and any queued retry.
 */
package com.htc.btremote.remote.ble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import com.htc.btremote.common.BleConstants

class BleScanner(context: Context) {

    companion object {
        private const val TAG = "BleScanner"
        private const val SCAN_TIMEOUT_MS = 15_000L
    }

    private val bluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /**
     * Read from the current adapter on each access rather than cached, so it is null whenever the
     * adapter or its scanner is unavailable.
     */
    private val scanner: BluetoothLeScanner?
        get() = bluetoothManager.adapter?.bluetoothLeScanner

    /**
     * Set only while a scan is registered; stopScan needs it to unregister, and the failure and
     * exception paths null it.
     */
    private var callback: ScanCallback? = null
    /**
     * Holds both the timeout and the delayed retries, which lets stopScan cancel all of them with
     * one call.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Posted only after the platform startScan returns without throwing.
     */
    private val timeoutRunnable = Runnable {
        Log.i(TAG, "Scan timeout after ${SCAN_TIMEOUT_MS}ms")
        stopScan()
        onScanTimeout?.invoke()
    }

    var onDeviceFound: ((ScannedDevice) -> Unit)? = null
    var onScanTimeout: (() -> Unit)? = null
    var onScanError: ((String) -> Unit)? = null

    fun startScan() {
        // Clear any previous scan state first
        stopScan()

        val ble = scanner ?: run {
            Log.e(TAG, "BLE scanner not available")
            onScanError?.invoke("BLE scanner not available")
            return
        }

        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(BleConstants.SERVICE_UUID))
            .build()

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                retryCount = 0  // reset retry on successful scan result
                val device = ScannedDevice(
                    name = result.device.name ?: "Unknown",
                    address = result.device.address,
                    rssi = result.rssi
                )
                Log.d(TAG, "Device found: ${device.name} [${device.address}] rssi=${device.rssi}")
                onDeviceFound?.invoke(device)
            }

            override fun onScanFailed(errorCode: Int) {
                val reason = when (errorCode) {
                    SCAN_FAILED_ALREADY_STARTED -> "scan already running"
                    SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "app registration failed"
                    SCAN_FAILED_FEATURE_UNSUPPORTED -> "feature unsupported"
                    SCAN_FAILED_INTERNAL_ERROR -> "internal error"
                    else -> "unknown ($errorCode)"
                }
                Log.e(TAG, "BLE scan failed: $reason (retry=$retryCount)")
                handler.removeCallbacks(timeoutRunnable)
                this@BleScanner.callback = null  // clear callback after failure
                // Error 2 = APPLICATION_REGISTRATION_FAILED
                // Auto-retry up to maxRetry times with delay
                if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED && retryCount < maxRetry) {
                    // With maxRetry 2, the first failure sets the count to 1 and the second to 2;
                    // the third finds 2 < 2 false, resets to 0 and reports the error.
                    retryCount++
                    Log.i(TAG, "Retrying scan in 1s (attempt $retryCount/$maxRetry)")
                    // The retried startScan calls stopScan, which leaves retryCount alone, so the
                    // count carries across attempts.
                    handler.postDelayed({ startScan() }, 1000)
                } else {
                    retryCount = 0
                    onScanError?.invoke("Scan failed: $reason")
                }
            }
        }

        try {
            ble.startScan(listOf(filter), settings, callback!!)
            // Posting after the start call means a thrown start leaves no timeout pending.
            handler.postDelayed(timeoutRunnable, SCAN_TIMEOUT_MS)
            Log.i(TAG, "BLE scan started (timeout=${SCAN_TIMEOUT_MS}ms)")
        } catch (e: Exception) {
            Log.e(TAG, "startScan exception: ${e.message}")
            callback = null
            // Retry on exceptions too
            if (retryCount < maxRetry) {
                retryCount++
                handler.postDelayed({ startScan() }, 1000)
            } else {
                retryCount = 0
                onScanError?.invoke("Scan failed: ${e.message}")
            }
        }
    }

    /**
     * Shared by the registration-failure and exception paths; it drops to 0 on any scan result or
     * once retries run out.
     */
    private var retryCount = 0
    private val maxRetry = 2

    /**
     * With no registered callback this only clears the pending timeout and any pending retry.
     */
    fun stopScan() {
        // A null token removes every callback on this handler, including timeoutRunnable and the
        // posted retry lambdas.
        handler.removeCallbacksAndMessages(null)
        callback?.let {
            scanner?.stopScan(it)
            callback = null
            Log.i(TAG, "BLE scan stopped")
        }
    }
}
