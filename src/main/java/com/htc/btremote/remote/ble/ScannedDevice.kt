/*
 * Holds one scan hit: name or "Unknown", address and signal strength.
 */
package com.htc.btremote.remote.ble

data class ScannedDevice(
    val name: String,
    val address: String,
    val rssi: Int
)
