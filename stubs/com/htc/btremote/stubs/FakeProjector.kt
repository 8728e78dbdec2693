// STAND-IN: the projector is a device. This plain stand-in lives on Robolectric's own Bluetooth
// shadows: it is found by the app's scan (service FFF0), accepts the GATT connection, exposes
// FFF1 (write) and FFF3 (read: the profile id it is given), answers MTU and RSSI, can drop the
// link, refuses a write longer than the MTU allows, as a device does, and decodes every other
// write with the first commit's `common` code, printing one line per decoded item
// ("projector: command NAV_UP key 19").
package com.htc.btremote.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.htc.btremote.common.BleConstants
import com.htc.btremote.common.CommandProtocol
import com.htc.btremote.common.DeviceProfile
import com.htc.btremote.common.MousePacket
import com.htc.btremote.common.RemoteCommand
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import org.robolectric.Shadows.shadowOf

class FakeProjector private constructor(val address: String, private val profileId: String) {
    private val profile = DeviceProfile.fromId(profileId)
    private val decoded = Collections.synchronizedList(mutableListOf<String>())
    private val chunks = ByteArrayOutputStream()
    private var chunkKind = ""
    private var gatt: BluetoothGatt? = null
    private var mtu = DEFAULT_MTU

    /** Every write decoded, in order. */
    val lines: List<String> get() = synchronized(decoded) { decoded.toList() }

    /** What each printed line starts with; the host names the projector when it installs several. */
    var label = "projector"

    /** The projector ends the link (out of range, switched off). */
    fun dropConnection() {
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }

    private fun onNewGatt(g: BluetoothGatt) {
        gatt = g
        mtu = DEFAULT_MTU
        val service = BluetoothGattService(BleConstants.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                BleConstants.CMD_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            )
        )
        val profileChar = BluetoothGattCharacteristic(
            BleConstants.PROFILE_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
        profileChar.value = profileId.toByteArray(Charsets.UTF_8)
        service.addCharacteristic(profileChar)

        val shadow = shadowOf(g)
        shadow.addDiscoverableService(service)
        shadow.setRssi(RSSI)
        shadow.setGattCallback(Forwarder(shadow.gattCallback))
        Handler(Looper.getMainLooper()).post { shadow.notifyConnection(address) }
    }

    /** Sits between the shadow and the app's callback to see every write. */
    private inner class Forwarder(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(g, status, newState)

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            this@FakeProjector.mtu = mtu
            app.onMtuChanged(g, mtu, status)
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(g, rssi, status)

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
            app.onCharacteristicRead(g, c, status)

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // A write holds at most MTU - 3 bytes (the ATT header takes 3); a longer one is refused.
            if (c.value.size > mtu - 3) return app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH)
            decode(c.value.clone())
            app.onCharacteristicWrite(g, c, status)
        }
    }

    private fun decode(data: ByteArray) {
        when (data.firstOrNull()) {
            null -> return
            BleConstants.TEXT_PREFIX, BleConstants.DEEP_LINK_PREFIX -> {
                chunkKind = if (data[0] == BleConstants.TEXT_PREFIX) "text" else "deeplink"
                chunks.write(data, 1, data.size - 1)
                return
            }
            BleConstants.TEXT_END -> {
                emit("$chunkKind ${chunks.toString(Charsets.UTF_8)}")
                chunks.reset()
                return
            }
            BleConstants.CMD_META_PREFIX -> {
                emit("meta ${String(data, 1, data.size - 1, Charsets.UTF_8)}")
                return
            }
        }
        val mouse = MousePacket.parse(data)
        val command = RemoteCommand.fromBytes(data)?.takeIf { data.size == 2 }
            ?.let { "command ${it.name} key ${CommandProtocol.toKeyCode(it, profile)}" }
        emit(
            when {
                // Media commands share category 0x07 with the mouse packets: a two-byte packet
                // reads both ways on the wire, so both readings are shown.
                mouse != null && command != null -> "$command | mouse $mouse"
                mouse != null -> "mouse $mouse"
                command != null -> command
                else -> "unknown ${data.joinToString(" ") { "%02X".format(it) }}"
            }
        )
    }

    private fun emit(line: String) {
        decoded.add(line)
        println("$label: $line")
    }

    companion object {
        const val RSSI = -42
        private const val DEFAULT_MTU = 23

        /**
         * Enables the adapter and makes one projector that the app's scan finds. Call inside the
         * Robolectric sandbox, after the app started.
         */
        fun install(
            context: Context,
            profileId: String = "s950-1",
            name: String = BleConstants.DEVICE_NAME_PREFIX + "_S950",
            address: String = "AA:BB:CC:DD:EE:01",
        ): FakeProjector {
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            shadowOf(adapter).setEnabled(true)
            val device: BluetoothDevice = adapter.getRemoteDevice(address)
            shadowOf(device).setName(name)
            val projector = FakeProjector(address, profileId)
            shadowOf(device).setGattConnectionInterceptor { projector.onNewGatt(it) }
            val record = ScanRecord.parseFromBytes(advertisement(name))
            shadowOf(adapter.bluetoothLeScanner)
                .addScanResult(ScanResult(device, record, RSSI, SystemClock.elapsedRealtimeNanos()))
            return projector
        }

        /** Flags, the 128-bit service UUID (little-endian) and the complete local name. */
        private fun advertisement(name: String): ByteArray {
            val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(BleConstants.SERVICE_UUID.leastSignificantBits)
                .putLong(BleConstants.SERVICE_UUID.mostSignificantBits).array()
            val nameBytes = name.toByteArray(Charsets.UTF_8)
            return byteArrayOf(2, 1, 6, 17, 7) + uuid + byteArrayOf((nameBytes.size + 1).toByte(), 9) + nameBytes
        }
    }
}
