/*
 * Finds a belt by scanning for SERVICE, opens a GATT link to the first result, subscribes to STATE
 * notifications and writes encoded commands to the COMMAND characteristic. Control passes from
 * connect() to found(), connectionChanged(), servicesDiscovered() and stateReceived(), each
 * started by the step before; disconnect() resets every field. Every scan and GATT callback is
 * posted to the main thread. Each handler first checks that its callback or link is still the
 * current scan or gatt, so events from a replaced or closed link are dropped. listener runs after
 * every status change.
 */
package cn.ch592.led

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.util.UUID

/**
 * The link to one belt. Every Bluetooth callback is handed to the main thread, so the fields below
 * are only touched there.
 */
class BleSession(context: Context) {
    /**
     * Application context, so the session that KodalumeApplication holds does not keep an activity
     * alive.
     */
    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * The current scan's callback, also used as a token: found() and onScanFailed ignore a
     * callback that is no longer this one.
     */
    private var scan: ScanCallback? = null
    /**
     * The current link; GATT events carrying any other BluetoothGatt are ignored. It stays set
     * across link loss, so the same object can reconnect.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Set only once discovery finds COMMAND and the STATE descriptor, and cleared on link loss, so
     * send() refuses until the link is usable again.
     */
    private var command: BluetoothGattCharacteristic? = null
    /**
     * Kept in 0..255 and not reset by disconnect(); the first command after start carries 1.
     */
    private var sequence = 0
    /**
     * True once a state has been decoded over the current link; link loss and disconnect() clear
     * it, so ready stays false until the belt reports again.
     */
    private var stateSinceLink = false

    /** Set by connect() and cleared by disconnect(): while true the app shows the belt, not the demo. */
    var inUse = false
        private set
    var status = "未连接"
        private set
    /**
     * The last decoded state. Link loss keeps it, so the UI still shows the last values while
     * controls lock; only disconnect() clears it.
     */
    var state: BeltDeviceState? = null
        private set
    /** The link is up and the belt has sent a state over it. */
    val ready: Boolean get() = command != null && stateSinceLink
    var listener: () -> Unit = {}
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * Starts a fresh attempt. inUse is set before the checks, so a refusal leaves the app in belt
     * mode showing the refusal status, with no scan running.
     */
    fun connect() {
        // Drops any earlier scan or link first, so at most one attempt is alive.
        disconnect()
        inUse = true
        if (permissions.any { app.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            return update("缺少蓝牙权限", "connect.refused", "permission missing")
        }
        // A missing or disabled adapter ends here with the Bluetooth-off status.
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
            ?: return update("蓝牙未开启", "connect.refused", "bluetooth off")
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Results can keep arriving until the scan stops; found() acts on the first and
                // ignores the rest.
                main.post { found(this, result.device) }
            }

            override fun onScanFailed(errorCode: Int) {
                // A failure from a scan that has since been replaced or stopped changes nothing.
                main.post { if (scan == this) update("搜索失败", "scan.failed", "error=$errorCode") }
            }
        }
        scan = callback
        update("正在搜索设备", "scan.start", "service=$SERVICE")
        // Only devices advertising SERVICE are reported; low-latency mode trades power for a
        // faster find.
        scanner.startScan(
            listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()),
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            callback
        )
    }

    /**
     * Refuses an invalid config or a missing link; otherwise writes one command.
     */
    fun send(action: BeltAction, config: BeltConfig): Boolean {
        val link = gatt
        val characteristic = command
        if (!config.isValid) {
            DiagnosticLog.record("command.refused", "invalid $action $config")
            return false
        }
        if (link == null || characteristic == null) {
            DiagnosticLog.record("command.refused", "no link for $action")
            return false
        }
        // Counted only after both checks pass, so a refused send uses no number; 255 wraps to 0.
        sequence = (sequence + 1) and 0xFF
        // Example: a duration of 600 s (0x0258) goes out as bytes 2 and 88, since toByte keeps
        // only the low eight bits of each value.
        val value = encodeCommand(action, sequence, config)
        // From API 33 the write returns a status code, compared with GATT_SUCCESS; before that it
        // returns a Boolean. True only means the write was started; its outcome is logged in
        // onCharacteristicWrite.
        val written = if (Build.VERSION.SDK_INT >= 33) {
            link.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            characteristic.setValue(value)
            @Suppress("DEPRECATION")
            link.writeCharacteristic(characteristic)
        }
        DiagnosticLog.record("command.send", "$action seq=$sequence $config written=$written")
        return written
    }

    /**
     * The old link is read first and closed last, after every field is cleared, so any callback it
     * still delivers fails the link == gatt check.
     */
    fun disconnect() {
        val link = gatt
        scan?.let { adapter?.bluetoothLeScanner?.stopScan(it) }
        // Logged only in belt mode, so the call at the start of connect() on an idle session adds
        // no entry.
        if (inUse) DiagnosticLog.record("disconnect", "device=${link?.device?.address}")
        scan = null
        gatt = null
        command = null
        state = null
        stateSinceLink = false
        inUse = false
        link?.disconnect()
        link?.close()
    }

    /**
     * Acts only on a result from the current scan: stops that scan and opens a link over LE
     * without autoConnect.
     */
    private fun found(callback: ScanCallback, device: BluetoothDevice) {
        if (scan != callback) return
        adapter?.bluetoothLeScanner?.stopScan(callback)
        scan = null
        update("正在连接", "gatt.connect", "device=${device.address}")
        gatt = device.connectGatt(app, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * The one place status changes; it logs the event, then notifies listener.
     */
    private fun update(nextStatus: String, event: String, detail: String) {
        status = nextStatus
        DiagnosticLog.record(event, detail)
        listener()
    }

    /**
     * Callbacks arrive off the main thread, so each only posts its arguments to main.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(link: BluetoothGatt, status: Int, newState: Int) {
            main.post { connectionChanged(link, status, newState) }
        }

        override fun onServicesDiscovered(link: BluetoothGatt, status: Int) {
            main.post { servicesDiscovered(link, status) }
        }

        override fun onDescriptorWrite(link: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            main.post { if (link == gatt) DiagnosticLog.record("notify.enabled", "status=$status") }
        }

        override fun onCharacteristicWrite(
            link: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            main.post { if (link == gatt) DiagnosticLog.record("command.written", "status=$status") }
        }

        override fun onCharacteristicChanged(
            link: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            // Copied before posting, so the task on main has its own array whatever later happens
            // to value.
            val copy = value.copyOf()
            main.post { stateReceived(link, characteristic, copy) }
        }

        // Older platforms deliver the value on the characteristic; a null value becomes an empty
        // array, which decodeState() rejects and stateReceived() logs as dropped.
        @Deprecated("Called below API 33 only, with the value on the characteristic")
        override fun onCharacteristicChanged(link: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            onCharacteristicChanged(link, characteristic, characteristic.value ?: ByteArray(0))
        }
    }

    /**
     * Only the current link counts. On connect it discovers services; on loss it clears command
     * and stateSinceLink, keeps gatt and state, and asks the same link to connect again. Other
     * states are ignored.
     */
    private fun connectionChanged(link: BluetoothGatt, code: Int, newState: Int) {
        if (link != gatt) return
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            update("正在连接", "gatt.connected", "device=${link.device.address} status=$code")
            link.discoverServices()
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            command = null
            stateSinceLink = false
            update("连接已断开", "gatt.lost", "device=${link.device.address} status=$code")
            // Reconnects by itself once the belt is back in range.
            link.connect()
        }
    }

    /**
     * Needs the command characteristic and the STATE descriptor; if either is missing the link
     * stays open with a not-found status.
     */
    private fun servicesDiscovered(link: BluetoothGatt, code: Int) {
        if (link != gatt) return
        val service = link.getService(SERVICE)
        val commandCharacteristic = service?.getCharacteristic(COMMAND)
        val stateCharacteristic = service?.getCharacteristic(STATE)
        val descriptor = stateCharacteristic?.getDescriptor(CLIENT_CONFIG)
        if (commandCharacteristic == null || descriptor == null) {
            return update("未找到设备服务", "gatt.services", "status=$code service missing")
        }
        // This routes notifications on the phone's side; the descriptor write below asks the belt
        // to send them.
        if (!link.setCharacteristicNotification(stateCharacteristic, true)) {
            return update("连接已断开", "notify.failed", "state characteristic")
        }
        val enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        if (Build.VERSION.SDK_INT >= 33) {
            link.writeDescriptor(descriptor, enable)
        } else {
            @Suppress("DEPRECATION")
            descriptor.setValue(enable)
            @Suppress("DEPRECATION")
            link.writeDescriptor(descriptor)
        }
        // ready still waits for the state the belt sends once notifications are on, which
        // stateReceived() records.
        command = commandCharacteristic
        DiagnosticLog.record("gatt.services", "status=$code subscribing")
    }

    /**
     * A payload that does not decode is logged in hex and leaves state as it was; a decoded one
     * replaces state, makes ready true and sets the connected status.
     */
    private fun stateReceived(link: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        if (link != gatt || characteristic.uuid != STATE) return
        val next = decodeState(value)
            ?: return DiagnosticLog.record("state.dropped", "length=${value.size} ${value.joinToString(" ") { "%02x".format(it) }}")
        state = next
        stateSinceLink = true
        update(
            "已连接",
            "state",
            "${next.reason} ${next.runState} seq=${next.lastSequence} rev=${next.revision} ${next.config} " +
                "remaining=${next.remainingSeconds} actual=${next.actualNirPercent}/${next.actualRedPercent}/${next.actualVibrationPercent}"
        )
    }

    companion object {
        private val SERVICE: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        private val COMMAND: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        private val STATE: UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb")
        private val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** What scanning and connecting need at run time: location before SDK 31. */
        val permissions: Array<String> = if (Build.VERSION.SDK_INT >= 31) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        /** 8 bytes: action, sequence, NIR, RED, duration (2, big-endian), pulse, vibration. */
        internal fun encodeCommand(action: BeltAction, sequence: Int, config: BeltConfig): ByteArray =
            intArrayOf(
                action.wireValue, sequence, config.nirPercent, config.redPercent,
                config.durationSeconds shr 8, config.durationSeconds, config.pulseHz, config.vibrationLevel
            ).map { it.toByte() }.toByteArray()

        /**
         * 15 bytes: run state, last sequence, NIR, RED, duration (2), pulse, vibration, remaining
         * (2), actual NIR, actual RED, actual vibration, reason, revision. Another length, an
         * unknown run state or reason, or a config outside BeltConfig's rules gives null.
         */
        internal fun decodeState(value: ByteArray): BeltDeviceState? {
            // Exactly 15 bytes; 14 or 16 give null.
            if (value.size != 15) return null
            // Bytes are signed in Kotlin, so masking yields 0..255: 0xb0 reads as 176, not -80.
            fun byte(index: Int) = value[index].toInt() and 0xFF
            // Big-endian: bytes 4 and 0xb0 give 4 * 256 + 176 = 1200.
            fun word(index: Int) = byte(index) shl 8 or byte(index + 1)
            val runState = BeltRunState.entries.firstOrNull { it.wireValue == byte(0) } ?: return null
            val reason = BeltStateReason.entries.firstOrNull { it.wireValue == byte(13) } ?: return null
            // A config that fails isValid, such as pulse 20, gives null; values are not clamped.
            val config = BeltConfig(byte(2), byte(3), word(4), byte(6), byte(7)).takeIf { it.isValid } ?: return null
            // Argument order: remaining from bytes 8-9, run state, last sequence from byte 1, the
            // three actual values from bytes 10-12, reason, then revision from byte 14.
            return BeltDeviceState(config, word(8), runState, byte(1), byte(10), byte(11), byte(12), reason, byte(14))
        }
    }
}
