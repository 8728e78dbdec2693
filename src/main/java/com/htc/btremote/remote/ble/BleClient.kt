/*
 * A Bluetooth LE central that links to a peripheral advertising BleConstants.SERVICE_UUID, sends
 * commands, mouse packets and chunked text through one characteristic, and rebuilds the link by
 * scanning after an unplanned drop. Setup runs as a chain: doConnect opens the GATT, the connected
 * callback refreshes the cache and discovers services, discovery finds the characteristics and
 * requests MTU 247, and the MTU reply starts the heartbeat, reports CONNECTED and reads the
 * profile. A disconnect resets the write state and hands over to scheduleReconnect, then
 * startReconnectScan, then onReconnectDeviceFound, which loops back to doConnect. Most GATT
 * callbacks are posted to one main-looper handler, so shared fields are mostly changed on that
 * thread. close() must be called to unregister the Bluetooth state receiver that init registers.
 */
package com.htc.btremote.remote.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log
import com.htc.btremote.common.BleConstants
import com.htc.btremote.common.ConnectionState
import com.htc.btremote.common.DeviceProfile
import com.htc.btremote.common.MousePacket
import com.htc.btremote.common.RemoteCommand
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * BLE GATT Client — 连接 BleServer
 *
 * 可靠性设计：
 * 1. 自动重连：断开后持续重连，超过 120s、蓝牙关闭或用户断开时放弃
 * 2. BLE 扫描驱动重连：断开后通过 BLE 扫描搜索 ServiceUUID 重连，不猜地址
 * 3. 延迟连接：stopScan 后延迟 600ms 再 connectGatt，等待系统稳定
 * 4. autoConnect=false：直连。如果 GATT_ERROR(133)，延迟 2s 后重扫
 * 5. refreshGattCache：每次连接成功后清除本地 GATT 缓存
 * 6. RSSI 心跳检测：5s 间隔，连续 3 次失败强制断开触发重连
 * 7. 蓝牙状态监听：关蓝牙时强制断开
 * 8. 扫描模式：SCAN_MODE_LOW_LATENCY，每 10s 重启一次扫描
 */
class BleClient(private val context: Context) {

    companion object {
        private const val TAG = "BleClient"
        /**
         * One RSSI read per interval; with MAX_RSSI_FAIL = 3, a link is dropped after three failed
         * reads in a row, about 15s after they begin.
         */
        private const val HEARTBEAT_INTERVAL = 5_000L
        private const val MAX_RSSI_FAIL = 3
        /**
         * Measured from reconnectStartMs, the first unplanned drop of a run, and checked in both
         * scheduleReconnect and startReconnectScan.
         */
        private const val RECONNECT_TIMEOUT_MS = 120_000L

        /** stopScan 后等待系统稳定的时间 */
        private const val CONNECT_SETTLE_DELAY_MS = 600L
        /** 每轮重连扫描的时长，到期后重启扫描 */
        private const val RECONNECT_SCAN_WINDOW_MS = 10_000L
        /** GATT_ERROR(133) 错误码 */
        private const val GATT_ERROR = 133

        /**
         * The default ATT MTU. With mtu - 4 as payload, a text chunk is 1 prefix byte plus 19 data
         * bytes, or 20 bytes, which is 23 minus the 3-byte ATT write header.
         */
        private const val DEFAULT_MTU = 23
        /** 写入被拒（如 RSSI/Profile 读取进行中）后重试的延迟 */
        private const val WRITE_RETRY_DELAY_MS = 50L
    }

    private val bluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Non-null from connectGatt until closeGattQuietly or a Bluetooth-off teardown. It also keeps
     * the heartbeat chain alive.
     */
    private var gatt: BluetoothGatt? = null

    /**
     * Called from handler tasks, and also directly from connect, disconnect and doConnect, so it
     * runs on the caller's thread in those cases.
     */
    var onStateChange: ((ConnectionState) -> Unit)? = null

    /**
     * Set only by a successful service discovery. Together with gatt, it is what isConnected and
     * the write queue treat as a usable link.
     */
    private var cmdCharacteristic: BluetoothGattCharacteristic? = null

    /** 最后连接的设备地址 */
    private var lastAddress: String? = null

    /**
     * Set only by disconnect() and cleared by connect() and the Bluetooth-off teardown. While it
     * is true, scheduleReconnect, startReconnectScan and scan results all stop.
     */
    private var userDisconnect = false
    /**
     * True during a reconnect run. It makes doConnect report RECONNECTING and makes
     * scheduleReconnect check the timeout instead of starting a new window.
     */
    private var isReconnecting = false
    /**
     * Used only to pick the reconnect delay. It is reset after a successful service discovery, not
     * merely after the link comes up.
     */
    private var reconnectCount = 0

    /**
     * All delayed work runs here: heartbeat, reconnect delays, scan restarts and write retries.
     * cancelAllReconnect wipes every one of them.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null only while a reconnect scan is running. The window timer compares its identity to
     * tell whether its own scan round is still current.
     */
    private var reconnectScanCallback: ScanCallback? = null

    /** 写队列 */
    private val writeQueue = ConcurrentLinkedDeque<ByteArray>()
    /**
     * True from an accepted writeCharacteristic until onCharacteristicWrite, so only one write is
     * ever in flight.
     */
    @Volatile
    private var writePending = false

    /** 协商后的 MTU，初始 23 保守值 */
    @Volatile
    private var negotiatedMtu = DEFAULT_MTU

    /** 用于读取设备 Profile 的特征值 */
    private var profileCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Given one profile per completed setup: the value read, or DEFAULT when the characteristic is
     * missing or the read fails. In the read case it is called on the GATT callback thread,
     * because that path is not posted.
     */
    var onProfileLoaded: ((DeviceProfile) -> Unit)? = null

    /**
     * Counts consecutive failed RSSI callbacks. A success or a call to startHeartbeat resets it.
     */
    private var rssiFailCount = 0
    /**
     * elapsedRealtime at the start of a reconnect run. 0 means no run is being timed.
     */
    private var reconnectStartMs = 0L

    /** 蓝牙状态监听 */
    private val btStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
            // A missing extra falls back to ERROR, which matches neither case below, so the intent
            // is ignored.
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            when (state) {
                BluetoothAdapter.STATE_OFF,
                BluetoothAdapter.STATE_TURNING_OFF -> {
                    Log.i(TAG, "Bluetooth turned off, forcing disconnect")
                    // Posted so that teardown runs on the handler thread like the rest of the
                    // state changes.
                    handler.post { forceDisconnectBtOff() }
                }
            }
        }
    }

    /**
     * Each run reads RSSI and reschedules itself only while gatt is non-null, so closing the GATT
     * ends the chain by itself. The result arrives in onReadRemoteRssi.
     */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            gatt?.let {
                it.readRemoteRssi()
                handler.postDelayed(this, HEARTBEAT_INTERVAL)
            }
        }
    }

    /**
     * Registered for the life of the instance; close() is the only place that unregisters it.
     */
    init {
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        context.registerReceiver(btStateReceiver, filter)
    }

    // ─── GATT Callback ───

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        Log.i(TAG, "Connected (status=$status)")
                        // The cache is cleared before discovery, so discoverServices reads the
                        // peer's current table instead of stale services.
                        val ok = refreshGattCache(g)
                        Log.i(TAG, "GATT cache refresh=$ok, discovering services...")
                        g.discoverServices()
                    }
                    // Any drop, planned or not, arrives here. Write state and MTU go back to their
                    // starting values before scheduleReconnect decides whether to retry.
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        Log.i(TAG, "Disconnected (status=$status, reconnect=#$reconnectCount)")
                        stopHeartbeat()
                        writeQueue.clear()
                        writePending = false
                        negotiatedMtu = DEFAULT_MTU
                        closeGattQuietly()
                        scheduleReconnect(status)
                    }
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            handler.post {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    val service = g.getService(BleConstants.SERVICE_UUID)
                    cmdCharacteristic = service?.getCharacteristic(BleConstants.CMD_CHAR_UUID)
                    profileCharacteristic = service?.getCharacteristic(BleConstants.PROFILE_CHAR_UUID)

                    // Without the command characteristic the link is useless. Disconnecting sends
                    // control through the STATE_DISCONNECTED path and on into reconnect.
                    if (cmdCharacteristic != null) {
                        // A reconnect run counts as finished only here, once the service is
                        // usable.
                        reconnectCount = 0
                        isReconnecting = false
                        reconnectStartMs = 0L
                        Log.i(TAG, "Service ready, requesting MTU")
                        // Setup pauses here until onMtuChanged, so CONNECTED is reported only
                        // after the MTU answer arrives.
                        g.requestMtu(247)
                    } else {
                        Log.e(TAG, "Characteristic not found, will retry")
                        g.disconnect()
                    }
                } else {
                    Log.e(TAG, "Service discovery failed: status=$status, will retry")
                    g.disconnect()
                }
            }
        }

        // Success and failure both complete setup. On failure negotiatedMtu stays at its current
        // value, which is 23 after any reset. For example, mtu 247 gives text chunks of 1 + 243 =
        // 244 bytes.
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            handler.post {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    negotiatedMtu = mtu
                    Log.i(TAG, "MTU negotiated: $mtu (payload max: ${mtu - 4})")
                } else {
                    Log.w(TAG, "MTU negotiation failed, using default")
                }
                // The heartbeat starts only after setup, so RSSI reads cannot collide with
                // discovery or the MTU exchange.
                startHeartbeat()
                onStateChange?.invoke(ConnectionState.CONNECTED)

                // 读取设备 Profile
                val profChar = profileCharacteristic
                if (profChar != null) {
                    // The result is handled in onCharacteristicRead, which calls onProfileLoaded.
                    g.readCharacteristic(profChar)
                } else {
                    Log.d(TAG, "No profile characteristic, using DEFAULT")
                    onProfileLoaded?.invoke(DeviceProfile.DEFAULT)
                }
            }
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
            // This callback is not posted, so rssiFailCount is changed on the GATT callback
            // thread.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                rssiFailCount = 0
            } else {
                rssiFailCount++
                Log.w(TAG, "RSSI read failed ($rssiFailCount/$MAX_RSSI_FAIL)")
                // On the third consecutive failure the heartbeat stops and the disconnect starts
                // the normal drop-and-reconnect path.
                if (rssiFailCount >= MAX_RSSI_FAIL) {
                    Log.e(TAG, "Heartbeat lost, forcing disconnect")
                    stopHeartbeat()
                    g.disconnect()
                }
            }
        }

        // Uses the older overload that reads characteristic.value.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            if (characteristic.uuid == BleConstants.PROFILE_CHAR_UUID) {
                val profile = if (status == BluetoothGatt.GATT_SUCCESS && characteristic.value != null) {
                    // The bytes are decoded as UTF-8 and trimmed before the lookup. How unknown
                    // ids are handled is up to DeviceProfile.fromId.
                    val id = String(characteristic.value, Charsets.UTF_8).trim()
                    Log.i(TAG, "Device profile: $id")
                    DeviceProfile.fromId(id)
                } else {
                    Log.w(TAG, "Profile read failed (status=$status), using DEFAULT")
                    DeviceProfile.DEFAULT
                }
                onProfileLoaded?.invoke(profile)
            }
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            handler.post {
                // Cleared whether or not the write succeeded. A failed packet is logged and not
                // resent; the queue moves on to the next item.
                writePending = false
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(TAG, "Write failed: status=$status")
                }
                processWriteQueue()
            }
        }
    }

    // ─── 蓝牙状态 ───

    private fun forceDisconnectBtOff() {
        // Tears down for Bluetooth off without scheduling a reconnect. It also clears
        // userDisconnect, so a later connect starts fresh.
        cancelAllReconnect()
        stopHeartbeat()
        writeQueue.clear()
        writePending = false
        negotiatedMtu = DEFAULT_MTU
        try {
            // Only close is called, not disconnect, since the adapter is shutting down. Any
            // exception is ignored so the field resets below still run.
            gatt?.close()
        } catch (_: Exception) {}
        gatt = null
        cmdCharacteristic = null
        profileCharacteristic = null
        userDisconnect = false
        reconnectCount = 0
        isReconnecting = false
        reconnectStartMs = 0L
        onStateChange?.invoke(ConnectionState.DISCONNECTED)
    }

    // ─── 公开 API ───

    fun isConnected(): Boolean = gatt != null && cmdCharacteristic != null

    /**
     * 用户手动连接
     */
    fun connect(address: String) {
        // Cancels any pending reconnect scan or delayed connect first, so a stale task cannot
        // replace this connection.
        cancelAllReconnect()
        userDisconnect = false
        reconnectCount = 0
        isReconnecting = false
        reconnectStartMs = 0L
        lastAddress = address
        doConnect(address, autoConnect = false)
    }

    /**
     * Closes any existing GATT first, so at most one BluetoothGatt is open. Also used by
     * reconnect, where isReconnecting picks the reported state.
     */
    private fun doConnect(address: String, autoConnect: Boolean) {
        closeGattQuietly()
        val device = bluetoothManager.adapter.getRemoteDevice(address)
        onStateChange?.invoke(
            if (isReconnecting) ConnectionState.RECONNECTING
            else ConnectionState.CONNECTING
        )
        Log.i(TAG, "connectGatt → $address autoConnect=$autoConnect attempt=#$reconnectCount")
        // TRANSPORT_LE makes a dual-mode peer connect over LE instead of classic Bluetooth.
        gatt = device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /** 断开并注销蓝牙状态监听；之后不再使用本实例 */
    fun close() {
        // Runs disconnect first, so listeners get DISCONNECTED before the receiver is removed.
        disconnect()
        context.unregisterReceiver(btStateReceiver)
    }

    fun disconnect() {
        // Set before anything is closed, so a drop callback or scan result still queued sees it
        // and does not reconnect.
        userDisconnect = true
        reconnectCount = 0
        isReconnecting = false
        // Also removes every other handler task, including the heartbeat and write retries.
        cancelAllReconnect()
        stopHeartbeat()
        writeQueue.clear()
        writePending = false
        closeGattQuietly()
        negotiatedMtu = DEFAULT_MTU
        onStateChange?.invoke(ConnectionState.DISCONNECTED)
    }

    /**
     * disconnect and close each sit in their own try, so a failure in one still lets the other run
     * and the fields still clear.
     */
    private fun closeGattQuietly() {
        gatt?.let {
            try { it.disconnect() } catch (_: Exception) {}
            try { it.close() } catch (_: Exception) {}
        }
        gatt = null
        cmdCharacteristic = null
        profileCharacteristic = null
    }

    /**
     * 反射调用 BluetoothGatt.refresh() — 清除 Android 端缓存的对方服务。
     */
    private fun refreshGattCache(g: BluetoothGatt): Boolean {
        // Calls the hidden refresh() method by reflection. A missing method, an exception or a
        // non-Boolean result all give false.
        return try {
            val m = g.javaClass.getMethod("refresh")
            (m.invoke(g) as? Boolean) ?: false
        } catch (e: Exception) {
            Log.w(TAG, "GATT cache refresh not available: ${e.message}")
            false
        }
    }

    // ─── 心跳检测 ───

    private fun startHeartbeat() {
        rssiFailCount = 0
        // Removing first keeps repeated calls from running two heartbeat chains at once.
        handler.removeCallbacks(heartbeatRunnable)
        handler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL)
    }

    private fun stopHeartbeat() {
        handler.removeCallbacks(heartbeatRunnable)
    }

    // ─── 发送命令 ───

    fun sendCommand(cmd: RemoteCommand) {
        // Every send method goes through enqueueWrite, so all of them are silently dropped while
        // not connected.
        enqueueWrite(cmd.toBytes())
    }

    fun sendMouseMove(dx: Int, dy: Int) {
        enqueueWrite(MousePacket.encodeMove(dx, dy))
    }

    fun sendMouseClick() {
        enqueueWrite(MousePacket.encodeClick())
    }

    fun sendMouseRightClick() {
        enqueueWrite(MousePacket.encodeRightClick())
    }

    fun sendMouseScroll(amount: Int) {
        enqueueWrite(MousePacket.encodeScroll(amount))
    }

    fun sendMouseHScroll(amount: Int) {
        enqueueWrite(MousePacket.encodeHScroll(amount))
    }

    fun sendMouseDown() {
        enqueueWrite(MousePacket.encodeDown())
    }

    fun sendMouseUp() {
        enqueueWrite(MousePacket.encodeUp())
    }

    /** 发送 UTF-8 文本（自动分片） */
    fun sendText(text: String) {
        // Empty text sends nothing, not even the end marker.
        if (text.isEmpty()) return
        val utf8 = text.toByteArray(Charsets.UTF_8)
        // For example, 45 UTF-8 bytes with mtu 23 give maxPayload 19 and chunks of 19, 19 and 7
        // bytes. On the air these are 20, 20 and 8 bytes with the prefix, then a 1-byte TEXT_END.
        // The log's (45 + 18) / 19 = 3.
        val maxPayload = negotiatedMtu - 4

        var offset = 0
        while (offset < utf8.size) {
            val chunkSize = minOf(maxPayload, utf8.size - offset)
            val chunk = ByteArray(1 + chunkSize)
            chunk[0] = BleConstants.TEXT_PREFIX
            System.arraycopy(utf8, offset, chunk, 1, chunkSize)
            enqueueWrite(chunk)
            offset += chunkSize
        }
        // The end marker goes to the same FIFO queue after the last chunk.
        enqueueWrite(byteArrayOf(BleConstants.TEXT_END))
        Log.d(TAG, "Text queued: '${text.take(20)}' chunks=${(utf8.size + maxPayload - 1) / maxPayload}")
    }

    /** 发送 DeepLink URL（自动分片） */
    fun sendDeepLink(uri: String) {
        // Splits the text the same way as sendText and ends with the same TEXT_END byte. Only the
        // prefix on each chunk differs.
        if (uri.isEmpty()) return
        val utf8 = uri.toByteArray(Charsets.UTF_8)
        val maxPayload = negotiatedMtu - 4  // 扣掉 [0xFD] 标记和 ATT 写入头开销

        var offset = 0
        while (offset < utf8.size) {
            val chunkSize = minOf(maxPayload, utf8.size - offset)
            val chunk = ByteArray(1 + chunkSize)
            chunk[0] = BleConstants.DEEP_LINK_PREFIX
            System.arraycopy(utf8, offset, chunk, 1, chunkSize)
            enqueueWrite(chunk)
            offset += chunkSize
        }
        enqueueWrite(byteArrayOf(BleConstants.TEXT_END))
        Log.d(TAG, "DeepLink queued: '${uri.take(40)}'")
    }

    /**
     * 发送命令元数据标记：单个数据包 [0xFC] + UTF-8 文本，不分片。
     */
    fun sendCommandMeta(meta: String) {
        // Sent as one packet whatever its length; negotiatedMtu is not consulted.
        if (meta.isEmpty()) return
        val utf8 = meta.toByteArray(Charsets.UTF_8)
        val packet = ByteArray(1 + utf8.size)
        packet[0] = BleConstants.CMD_META_PREFIX
        System.arraycopy(utf8, 0, packet, 1, utf8.size)
        enqueueWrite(packet)
        Log.d(TAG, "CmdMeta queued: '$meta'")
    }

    // ─── 写队列 ───

    private fun enqueueWrite(data: ByteArray) {
        // Nothing is buffered across a drop: data sent while disconnected or reconnecting is
        // discarded.
        if (!isConnected()) return
        writeQueue.add(data)
        processWriteQueue()
    }

    /**
     * Driven by enqueueWrite, onCharacteristicWrite and the retry timer.
     */
    private fun processWriteQueue() {
        if (writePending) return
        val data = writeQueue.poll() ?: return
        // If the link vanished after poll, the polled item is dropped.
        val char = cmdCharacteristic ?: return
        val g = gatt ?: return
        char.value = data
        // Even for no-response writes, the queue relies on onCharacteristicWrite to clear
        // writePending and send the next item.
        char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        writePending = true
        // A refusal, for example while an RSSI or profile read is busy, puts the item back at the
        // head to keep its order, and retries after 50ms.
        if (!g.writeCharacteristic(char)) {
            writePending = false
            Log.w(TAG, "writeCharacteristic refused, retrying")
            writeQueue.offerFirst(data)
            handler.postDelayed({ processWriteQueue() }, WRITE_RETRY_DELAY_MS)
        }
    }

    // ─── 重连逻辑 ───

    /**
     * 断开后自动重连。
     *
     * 延迟策略：
     * 1. GATT 133：延迟 2s 后扫描
     * 2. 第一次断开：延迟 500ms 后扫描
     * 3. 之后每次延迟 reconnectCount 秒（最多 4s）
     *
     * 重连扫描策略：
     * - 启动 BLE 扫描，过滤 ServiceUUID
     * - 发现任一匹配设备 → 停止扫描并 connect
     * - 每 10s 重启一次扫描，应对偶尔的扫描静默失败
     *
     * 蓝牙关闭、用户主动 disconnect 或重连超过 120s 时停止。
     * reconnectCount 仅用于计算延迟。
     */
    private fun scheduleReconnect(gattStatus: Int) {
        // A planned disconnect ends here without scanning.
        if (userDisconnect) {
            reconnectCount = 0
            isReconnecting = false
            onStateChange?.invoke(ConnectionState.DISCONNECTED)
            return
        }

        val adapter = bluetoothManager.adapter
        if (adapter == null || !adapter.isEnabled) {
            Log.i(TAG, "Bluetooth is off, skip reconnect")
            giveUpReconnect()
            return
        }

        val now = SystemClock.elapsedRealtime()
        // The first drop of a run starts the timer. Later drops check it, so repeated failures
        // stop 120s after the first one.
        if (!isReconnecting) {
            reconnectStartMs = now
        } else if (now - reconnectStartMs >= RECONNECT_TIMEOUT_MS) {
            Log.i(TAG, "Reconnect timeout (${RECONNECT_TIMEOUT_MS / 1000}s elapsed), giving up")
            giveUpReconnect()
            return
        }
        isReconnecting = true
        reconnectCount++

        val delay = when {
            // Delays: a status 133 always waits 2000ms. Otherwise count 1 gives 500ms, 2 gives
            // 2000ms, 3 gives 3000ms, and 4 or more gives 4000ms.
            gattStatus == GATT_ERROR -> 2000L  // GATT 133：等待更久再扫描
            reconnectCount <= 1 -> 500L   // 第一次断开：极速重连（仅 500ms）
            else -> minOf(reconnectCount * 1000L, 4000L)  // 后续：2s/3s/4s 渐进
        }
        Log.i(TAG, "scheduleReconnect #$reconnectCount (gattStatus=$gattStatus) → scan in ${delay}ms")

        onStateChange?.invoke(ConnectionState.RECONNECTING)

        // 延迟后重新扫描
        handler.postDelayed({
            // The scan itself runs later, in startReconnectScan.
            startReconnectScan()
        }, delay)
    }

    /**
     * 启动 BLE 重连扫描：过滤 ServiceUUID，发现设备后再 connect。
     */
    private fun startReconnectScan() {
        if (userDisconnect) return
        // A zero start time means no run is being timed, so the check is skipped.
        if (reconnectStartMs > 0 &&
            SystemClock.elapsedRealtime() - reconnectStartMs >= RECONNECT_TIMEOUT_MS
        ) {
            Log.i(TAG, "Reconnect scan: timeout reached, giving up")
            giveUpReconnect()
            return
        }
        val adapter = bluetoothManager.adapter
        if (adapter == null || !adapter.isEnabled) {
            Log.i(TAG, "Bluetooth is off during reconnect scan, giving up")
            giveUpReconnect()
            return
        }

        val scanner = adapter.bluetoothLeScanner
        // A null scanner retries in 2s. The timeout check above still ends the retry loop.
        if (scanner == null) {
            Log.w(TAG, "Scanner unavailable, retrying in 2s")
            handler.postDelayed({ startReconnectScan() }, 2000L)
            return
        }

        // 清理旧扫描
        stopReconnectScan()

        onStateChange?.invoke(ConnectionState.RECONNECTING)

        // Any peer advertising the service UUID matches, not only lastAddress.
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(BleConstants.SERVICE_UUID))
            .build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        reconnectScanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Posted so the result is handled on the handler thread.
                handler.post { onReconnectDeviceFound(result) }
            }

            override fun onScanFailed(errorCode: Int) {
                Log.w(TAG, "Reconnect scan failed: $errorCode")
                handler.postDelayed({ startReconnectScan() }, 3000L)
            }
        }

        // startScan can throw, for example on a permission failure. That retries after 3s, like
        // onScanFailed.
        try {
            scanner.startScan(listOf(filter), settings, reconnectScanCallback!!)
            Log.i(TAG, "Reconnect scan started (looking for ServiceUUID, lastAddr=$lastAddress)")
        } catch (e: Exception) {
            Log.e(TAG, "startScan exception: ${e.message}")
            handler.postDelayed({ startReconnectScan() }, 3000L)
            return
        }

        // 扫描窗口到期后自动重启扫描（仅限本轮扫描；已被新一轮取代则不动）
        val windowCallback = reconnectScanCallback
        // The captured callback ties this timer to its own round. If a device was found, which
        // nulls the field, or a newer scan has started, the timer does nothing.
        handler.postDelayed({
            if (reconnectScanCallback === windowCallback && !userDisconnect) {
                Log.i(TAG, "Reconnect scan window expired, restarting scan")
                stopReconnectScan()
                // 短暂延迟后重启扫描
                handler.postDelayed({ startReconnectScan() }, 1000L)
            }
        }, RECONNECT_SCAN_WINDOW_MS)
    }

    /**
     * 处理重连扫描发现的设备：
     * 1. 立即 stopScan
     * 2. 延迟后 connect（autoConnect=false）
     */
    private fun onReconnectDeviceFound(result: ScanResult) {
        // Several results can be posted before the scan stops. Once the first one clears
        // reconnectScanCallback, the later ones return here, so only one connect happens.
        if (reconnectScanCallback == null || userDisconnect) return

        val addr = result.device.address
        Log.i(TAG, "Reconnect scan found: $addr rssi=${result.rssi} (lastAddr=$lastAddress)")

        // 停止扫描
        stopReconnectScan()

        // 等待系统稳定后再连接
        lastAddress = addr
        // Waits 600ms after stopScan before connecting. userDisconnect is checked again in case
        // the user disconnected during the wait.
        handler.postDelayed({
            if (!userDisconnect) {
                doConnect(addr, autoConnect = false)
            }
        }, CONNECT_SETTLE_DELAY_MS)
    }

    /**
     * The field is cleared even if stopScan throws, so a stale callback is never reused.
     */
    private fun stopReconnectScan() {
        reconnectScanCallback?.let { cb ->
            try {
                val adapter = bluetoothManager.adapter
                if (adapter != null) {
                    val scanner = adapter.bluetoothLeScanner
                    if (scanner != null) {
                        scanner.stopScan(cb)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "stopReconnectScan: ${e.message}")
            }
            reconnectScanCallback = null
        }
    }

    private fun cancelAllReconnect() {
        stopReconnectScan()
        // removeCallbacksAndMessages(null) removes every pending task on this handler, including
        // the heartbeat, write retries, delayed connects and GATT callback tasks not yet run.
        handler.removeCallbacksAndMessages(null)
        isReconnecting = false
    }

    /**
     * Full teardown that ends with DISCONNECTED. userDisconnect is left unchanged.
     */
    private fun giveUpReconnect() {
        cancelAllReconnect()
        reconnectCount = 0
        isReconnecting = false
        reconnectStartMs = 0L
        closeGattQuietly()
        writeQueue.clear()
        writePending = false
        negotiatedMtu = DEFAULT_MTU
        onStateChange?.invoke(ConnectionState.DISCONNECTED)
    }
}
