/*
 * Runs the activity under Robolectric with the belt object, which is installed before the activity
 * is built and starts from config 60/30/600/40/1. Each test connects through the connection
 * dialog, acts on the dashboard or a settings page, and idles the main looper. It then checks both
 * what the belt holds (runState, config, lastSequence) and the summary the belt's report produced.
 * The last test calls decodeState() directly on a hand-built payload.
 */
package cn.ch592.led

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BeltDeviceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val belt = BeltStandIn(app, BeltConfig(60, 30, 600, 40, 1))
    private lateinit var activity: KodalumeActivity

    @Before
    fun start() {
        belt.install()
        activity = Robolectric.buildActivity(KodalumeActivity::class.java).setup().get()
    }

    @After
    fun settle() = idle(200)

    /**
     * Opens the dialog through the connection button labelled with the current status, checks the
     * positive button's label and presses it.
     */
    private fun tapDialogButton(label: String, expected: String) {
        activity.button(label).performClick()
        val button = latestDialog().getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(expected, button.text)
        button.performClick()
        idle()
    }

    private fun connect() {
        // Granted first, so the dialog connects without a permission request.
        shadowOf(app).grantPermissions(*BleSession.permissions)
        tapDialogButton("界面演示", "连接设备")
    }

    @Test
    fun connectShowsTheBeltsState() {
        connect()
        // 600 s shows as 10:00; a belt that is not running gets the same paused label as the
        // STOPPED case below.
        assertEquals("NIR 60%，RED 30%，剩余 10:00，震动 1档，灯闪烁 40Hz，已暂停", activity.summary())
        assertTrue(activity.button("已连接").isShown)
        assertTrue(activity.runButton().isEnabled)
    }

    @Test
    fun runPauseStopAndASettingReachTheBeltAndComeBack() {
        connect()
        activity.runButton().performClick()
        // Two seconds of running take the belt from 10:00 to 09:58.
        idle(2_000)
        assertEquals(BeltRunState.RUNNING, belt.runState)
        assertEquals("剩余 09:58，震动 1档，灯闪烁 40Hz，正在运行", activity.summary().substringAfter("RED 30%，"))
        activity.runButton().performClick()
        idle()
        assertEquals(BeltRunState.PAUSED, belt.runState)
        assertEquals("剩余 09:58，震动 1档，灯闪烁 40Hz，已暂停", activity.summary().substringAfter("RED 30%，"))
        // Long press sends STOP, and the belt's time returns to its full duration.
        activity.runButton().performLongClick()
        idle()
        assertEquals(BeltRunState.STOPPED, belt.runState)
        assertEquals("剩余 10:00，震动 1档，灯闪烁 40Hz，已暂停", activity.summary().substringAfter("RED 30%，"))
        activity.button("Brightness").performClick()
        idle()
        // The live change reaches the belt before the page is left.
        activity.tagged("nir_slider").touch(0.5f, 0.5f)
        assertEquals(50, belt.config.nirPercent)
        activity.tagged("return_settings").performClick()
        idle()
        assertEquals(BeltConfig(50, 30, 600, 40, 1), belt.config)
        assertTrue(activity.summary().startsWith("NIR 50%，RED 30%"))
    }

    @Test
    fun linkLossLocksAnOpenSettingsPageUntilTheBeltIsBack() {
        connect()
        activity.button("Pulse").performClick()
        idle()
        belt.dropLink()
        idle()
        // With the link lost the page stays open but locked, so this click sends nothing and pulse
        // stays 40.
        assertFalse(activity.tagged("pulse_0").isEnabled)
        activity.tagged("pulse_0").performClick()
        belt.comeBack()
        idle()
        assertTrue(activity.tagged("pulse_0").isEnabled)
        assertEquals(40, belt.config.pulseHz)
    }

    @Test
    fun disconnectReturnsToTheDemo() {
        connect()
        tapDialogButton("已连接", "断开连接")
        // Back to the demo's own values, not the belt's.
        assertEquals("NIR 100%，RED 100%，剩余 20:00，震动 off，灯闪烁 off，已暂停", activity.summary())
        assertTrue(activity.button("界面演示").isShown)
    }

    @Test
    fun connectReportsAMissingPermissionAndBluetoothOff() {
        tapDialogButton("界面演示", "连接设备")
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.BLUETOOTH_CONNECT))
        // Both denied; connect() still runs, and the missing-permission status keeps the run
        // button disabled.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
        )
        idle()
        assertFalse(activity.runButton().isEnabled)
        // The session is still in use, so the dialog offers disconnect.
        tapDialogButton("缺少蓝牙权限", "断开连接")
        // Turned off so the next connect stops at the adapter check.
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(false)
        connect()
        assertFalse(activity.runButton().isEnabled)
        assertTrue(activity.button("蓝牙未开启").isShown)
    }

    @Test
    fun sendRefusesAnInvalidConfigAndAMissingLink() {
        connect()
        val ble = (activity.application as KodalumeApplication).bleSession
        // 90 s is not valid, so nothing is written and the belt's lastSequence stays 0.
        assertFalse(ble.send(BeltAction.SET, BeltConfig(durationSeconds = 90)))
        assertEquals(0, belt.lastSequence)
        ble.disconnect()
        assertFalse(ble.send(BeltAction.SET, BeltConfig()))
        assertTrue(DiagnosticLog.recentText().endsWith("[command.refused] no link for SET"))
    }

    @Test
    fun theStateCodecDropsWrongLengthsAndUnknownValues() {
        // Bytes 4-5 (4, 0xb0) give 1200 s, and bytes 8-9 (1, 44) give 300 s remaining.
        val state = byteArrayOf(1, 7, 60, 30, 4, 0xb0.toByte(), 10, 2, 1, 44, 60, 30, 66, 1, 9)
        assertEquals(
            BeltDeviceState(BeltConfig(60, 30, 1_200, 10, 2), 300, BeltRunState.RUNNING, 7, 60, 30, 66, BeltStateReason.COMMAND, 9),
            BleSession.decodeState(state)
        )
        // A short or long payload, run state 3, reason 3 and pulse 20 each give null.
        assertNull(BleSession.decodeState(state.copyOf(14)))
        assertNull(BleSession.decodeState(state + 0))
        assertNull(BleSession.decodeState(state.copyOf().also { it[0] = 3 }))
        assertNull(BleSession.decodeState(state.copyOf().also { it[13] = 3 }))
        assertNull(BleSession.decodeState(state.copyOf().also { it[6] = 20 }))
    }
}
