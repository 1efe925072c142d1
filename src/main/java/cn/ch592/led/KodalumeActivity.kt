/*
 * Swaps the content between one dashboard and a settings page, and drives either a local
 * BeltDemoSession or the shared BleSession. While ble.inUse is true, values come from the belt's
 * last reported state and user actions become commands, so the screen changes only when the belt
 * answers. Otherwise the demo is changed directly, and a Runnable re-renders it once a second
 * while it runs. BleSession reports through listener to bleChanged(), which renders. The
 * connection dialog shows the log and follows it while open; it also connects or disconnects, and
 * copies or shares the log.
 */
package cn.ch592.led

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Shows the demo session, or the belt's state while a BleSession is in use.
 */
class KodalumeActivity : Activity() {
    /**
     * Counts down against elapsedRealtime, which ignores wall-clock changes, starting from the
     * default BeltConfig.
     */
    private val demo = BeltDemoSession(BeltConfig()) { SystemClock.elapsedRealtime() }
    private val handler = Handler(Looper.getMainLooper())
    /** Renders the demo once a second while it runs. */
    private val tick = object : Runnable {
        override fun run() {
            render()
            // Re-posts only while the demo runs and the belt is not in use, so pausing, stopping
            // or connecting ends the loop after one more render.
            if (!ble.inUse && demo.running) handler.postDelayed(this, 1_000L)
        }
    }
    private lateinit var ble: BleSession
    private lateinit var dashboard: KodalumeDashboardView
    /**
     * Non-null only while a settings page is the content; back press checks it.
     */
    private var settings: KodalumeSettingsView? = null
    /**
     * Kept so onDestroy can dismiss a dialog that is still open.
     */
    private var dialog: AlertDialog? = null

    private val config: BeltConfig
        get() = if (ble.inUse) ble.state?.config ?: BeltConfig() else demo.config
    private val connectionLabel: String
        get() = if (ble.inUse) ble.status else "界面演示"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the first record below.
        DiagnosticLog.initialize(this)
        DiagnosticLog.record("activity.create", "restored=${savedInstanceState != null}")
        ble = (application as KodalumeApplication).bleSession
        // The session outlives this activity, so the newest activity takes the listener and
        // onDestroy swaps in a no-op.
        ble.listener = ::bleChanged
        dashboard = KodalumeDashboardView(this).apply {
            onBrightness = { openSettings(BeltSettingPage.BRIGHTNESS) }
            onTime = { openSettings(BeltSettingPage.TIME) }
            onPulse = { openSettings(BeltSettingPage.PULSE) }
            onVibration = { openSettings(BeltSettingPage.VIBRATION) }
            onRunToggle = ::toggleRun
            onStop = ::stopRun
            onConnection = ::showConnection
        }
        setContentView(dashboard)
        // If a recreated activity finds the session already in use, this renders belt values,
        // since render() checks inUse.
        showDemo()
    }

    override fun onResume() {
        super.onResume()
        DiagnosticLog.record("activity.resume", "")
        dashboard.onForeground()
    }

    override fun onPause() {
        DiagnosticLog.record("activity.pause", "")
        dashboard.onBackground()
        super.onPause()
    }

    override fun onDestroy() {
        DiagnosticLog.record("activity.destroy", "finishing=$isFinishing")
        handler.removeCallbacks(tick)
        dialog?.dismiss()
        ble.listener = {}
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val page = settings
        @Suppress("DEPRECATION")
        if (page != null) page.saveAndReturn() else super.onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Logs each permission's short name with its grant, then connects whatever the answer, so
        // a denial appears as BleSession's missing-permission status.
        if (requestCode != REQUEST_BLUETOOTH) return
        DiagnosticLog.record("permission.result", permissions.indices.joinToString {
            "${permissions[it].substringAfterLast('.')}=${grantResults.getOrNull(it) == PackageManager.PERMISSION_GRANTED}"
        })
        connect()
    }

    /**
     * In belt mode, remaining time falls back to the full duration and running to false until a
     * state arrives, and controls stay disabled until ready.
     */
    private fun render() {
        val current = config
        val device = ble.state
        dashboard.render(
            DashboardState(
                nirPercent = current.nirPercent,
                redPercent = current.redPercent,
                remainingSeconds = if (ble.inUse) device?.remainingSeconds ?: current.durationSeconds else demo.remainingSeconds,
                running = if (ble.inUse) device?.running == true else demo.running,
                pulseLabel = if (current.pulseHz == 0) "off" else "${current.pulseHz}Hz",
                vibrationLabel = if (current.vibrationLevel == 0) "off" else "${current.vibrationLevel}档",
                connectionLabel = connectionLabel,
                controlsEnabled = !ble.inUse || ble.ready,
            )
        )
    }

    /** Renders the demo and restarts its once-a-second tick. */
    private fun showDemo() {
        handler.removeCallbacks(tick)
        tick.run()
    }

    private fun bleChanged() {
        // After disconnect the demo owns the screen, so belt updates are not rendered.
        if (!ble.inUse) return
        render()
        // Locks or unlocks an open settings page as the link drops and returns.
        settings?.setControlsEnabled(ble.ready)
    }

    /**
     * In belt mode the choice follows the belt's reported run state and resends its reported
     * config; with no state yet nothing is sent.
     */
    private fun toggleRun() {
        if (ble.inUse) {
            ble.state?.let { ble.send(if (it.running) BeltAction.PAUSE else BeltAction.RUN_RESUME, it.config) }
            return
        }
        if (demo.running) demo.pause() else demo.run()
        showDemo()
    }

    private fun stopRun() {
        if (ble.inUse) {
            ble.state?.let { ble.send(BeltAction.STOP, it.config) }
            return
        }
        demo.stop()
        showDemo()
    }

    /**
     * Serves both live changes and saves. In belt mode nothing changes locally; new values appear
     * when the belt reports them.
     */
    private fun apply(next: BeltConfig) {
        if (ble.inUse) {
            ble.send(BeltAction.SET, next)
            return
        }
        demo.apply(next)
        showDemo()
    }

    /**
     * Opens on the current config; each live change is applied at once, and save applies the final
     * value before closing.
     */
    private fun openSettings(page: BeltSettingPage) {
        val view = KodalumeSettingsView(
            this,
            page,
            config,
            onSave = { apply(it); closeSettings() },
            onCancel = ::closeSettings,
            onLiveChange = ::apply,
        )
        settings = view
        setContentView(view)
    }

    private fun closeSettings() {
        settings = null
        setContentView(dashboard)
        render()
    }

    /**
     * In belt mode the positive button disconnects and returns to the demo; otherwise it connects,
     * first requesting any missing permission.
     */
    private fun showConnection() {
        val shown = AlertDialog.Builder(this)
            .setTitle(connectionLabel)
            .setMessage(DiagnosticLog.recentText())
            .setPositiveButton(if (ble.inUse) "断开连接" else "连接设备") { _, _ ->
                if (ble.inUse) {
                    ble.disconnect()
                    showDemo()
                } else {
                    val missing = BleSession.permissions.filter {
                        checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
                    }
                    if (missing.isEmpty()) connect() else requestPermissions(missing.toTypedArray(), REQUEST_BLUETOOTH)
                }
            }
            .setNeutralButton("复制日志") { _, _ ->
                getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("CH592 LED 日志", DiagnosticLog.exportText()))
            }
            .setNegativeButton("分享日志") { _, _ ->
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, DiagnosticLog.exportText())
                startActivity(Intent.createChooser(send, "分享日志"))
            }
            .create()
        // Keeps the message current while the dialog is open; the dismiss listener removes it
        // again.
        val follow: () -> Unit = { shown.setMessage(DiagnosticLog.recentText()) }
        DiagnosticLog.addListener(follow)
        shown.setOnDismissListener {
            DiagnosticLog.removeListener(follow)
            dialog = null
        }
        dialog = shown
        shown.show()
    }

    private fun connect() {
        // Stops the demo tick at once; the demo keeps its state, and showDemo() resumes the tick
        // after disconnect if the demo is running.
        handler.removeCallbacks(tick)
        ble.connect()
    }

    private companion object {
        const val REQUEST_BLUETOOTH = 1
    }
}
