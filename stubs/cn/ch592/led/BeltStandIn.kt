/*
 * A plain stand-in for the CH592 LED belt, for Robolectric runs only: no firmware and no radio.
 * On Robolectric's Bluetooth shadows it turns the adapter on, advertises one belt with the belt's
 * service, answers connectGatt with that service and its command and state characteristics,
 * applies each command written to its own state, and notifies that state back. It can drop the
 * link and come back in range.
 */
package cn.ch592.led

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt

/**
 * Writes from the app reach receive through Radio, which the accept interceptor puts in front of
 * the app's callback, so install must run before the app connects. receive acts only on 8-byte
 * commands whose first byte names a known action: the second byte is kept as lastSequence, and
 * bytes 2 to 7 build the next BeltConfig, with the duration in bytes 4 and 5, high byte first.
 * notifyState sends a 15-byte state only while a link and callback exist, the belt is in range and
 * notifications are enabled, and revision wraps from 255 to 0. While the timer runs, tick sends a
 * state every second.
 */
class BeltStandIn(private val context: Context, initial: BeltConfig = BeltConfig()) {
    private val main = Handler(Looper.getMainLooper())
    private val timer = BeltDemoSession(initial) { SystemClock.elapsedRealtime() }
    private val service = BluetoothGattService(uuid(0xffe0), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val stateCharacteristic = BluetoothGattCharacteristic(
        uuid(0xffe2), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0
    )
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var inRange = true
    private var reconnectWanted = false
    private var subscribed = false
    private var paused = false
    private var revision = 0

    var lastSequence = 0
        private set
    val config: BeltConfig get() = timer.config
    val runState: BeltRunState
        get() = when {
            timer.running -> BeltRunState.RUNNING
            paused -> BeltRunState.PAUSED
            else -> BeltRunState.STOPPED
        }

    private val tick = object : Runnable {
        override fun run() {
            notifyState(BeltStateReason.TIMER)
            if (timer.running) main.postDelayed(this, 1_000L)
        }
    }

    init {
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                uuid(0xffe1), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE
            )
        )
        stateCharacteristic.addDescriptor(BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(stateCharacteristic)
    }

    /** Turns the adapter on and advertises the belt: flags, then the 16-bit service UUID ffe0. */
    fun install() {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(ADDRESS)
        val advertisement = byteArrayOf(2, 1, 6, 3, 3, 0xe0.toByte(), 0xff.toByte())
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, 0L))
        shadowOf(device).setGattConnectionInterceptor(::accept)
    }

    /** The belt leaves radio range: the link drops and reconnecting waits until it comes back. */
    fun dropLink() {
        inRange = false
        subscribed = false
        gatt?.let { shadow(it).notifyDisconnection(ADDRESS) }
    }

    fun comeBack() {
        inRange = true
        val link = gatt ?: return
        if (reconnectWanted && !shadow(link).isClosed) {
            reconnectWanted = false
            shadow(link).notifyConnection(ADDRESS)
        }
    }

    private fun accept(link: BluetoothGatt) {
        val shadow = shadow(link)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(stateCharacteristic)
        val callback = shadow.gattCallback
        app = callback
        gatt = link
        subscribed = false
        shadow.setGattCallback(Radio(callback))
        // The link comes up after connectGatt has returned, as on a phone.
        main.post { if (inRange) shadow.notifyConnection(ADDRESS) else reconnectWanted = true }
    }

    /** Sits between the shadow and the app's callback, where the belt hears what the app writes. */
    private inner class Radio(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(link: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED && !inRange) {
                reconnectWanted = true
                return
            }
            app.onConnectionStateChange(link, status, newState)
        }

        override fun onServicesDiscovered(link: BluetoothGatt, status: Int) = app.onServicesDiscovered(link, status)

        override fun onDescriptorWrite(link: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            app.onDescriptorWrite(link, descriptor, status)
            @Suppress("DEPRECATION")
            subscribed = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            notifyState(BeltStateReason.SNAPSHOT)
        }

        override fun onCharacteristicWrite(link: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            app.onCharacteristicWrite(link, characteristic, status)
            @Suppress("DEPRECATION")
            receive(characteristic.value)
        }
    }

    private fun receive(command: ByteArray) {
        if (command.size != 8) return
        fun byte(index: Int) = command[index].toInt() and 0xff
        val next = BeltConfig(byte(2), byte(3), byte(4) * 256 + byte(5), byte(6), byte(7))
        when (byte(0)) {
            BeltAction.SET.wireValue -> timer.apply(next)
            BeltAction.RUN_RESUME.wireValue -> {
                timer.apply(next)
                timer.run()
                paused = false
            }
            BeltAction.PAUSE.wireValue -> {
                paused = paused || timer.running
                timer.pause()
            }
            BeltAction.STOP.wireValue -> {
                timer.stop()
                paused = false
            }
            else -> return
        }
        lastSequence = byte(1)
        notifyState(BeltStateReason.COMMAND)
        main.removeCallbacks(tick)
        if (timer.running) main.postDelayed(tick, 1_000L)
    }

    private fun notifyState(reason: BeltStateReason) {
        val link = gatt ?: return
        val callback = app ?: return
        if (!inRange || !subscribed) return
        revision = (revision + 1) % 256
        val on = runState == BeltRunState.RUNNING
        val c = timer.config
        val remaining = timer.remainingSeconds
        val value = listOf(
            runState.wireValue, lastSequence, c.nirPercent, c.redPercent,
            c.durationSeconds / 256, c.durationSeconds % 256, c.pulseHz, c.vibrationLevel,
            remaining / 256, remaining % 256,
            if (on) c.nirPercent else 0, if (on) c.redPercent else 0, if (on) c.vibrationLevel * 100 / 3 else 0,
            reason.wireValue, revision
        ).map { it.toByte() }.toByteArray()
        callback.onCharacteristicChanged(link, stateCharacteristic, value)
    }

    private fun shadow(link: BluetoothGatt): ShadowBluetoothGatt = shadowOf(link)

    private fun uuid(short: Int): UUID = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(short))

    companion object {
        const val ADDRESS = "C4:59:2A:10:00:01"
    }
}
