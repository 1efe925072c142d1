/*
 * Opens the connection dialog from the demo's status button before each test. It checks the live
 * log view and the copy and share buttons, and two DiagnosticLog rules: an entry is masked and
 * kept on one line, and the log trims itself. idle(200) after a record lets the log's pending
 * notice reach the dialog.
 */
package cn.ch592.led

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ConnectionDialogTest {
    private lateinit var activity: KodalumeActivity
    private lateinit var dialog: AlertDialog

    @Before
    fun openDialog() {
        activity = Robolectric.buildActivity(KodalumeActivity::class.java).setup().get()
        activity.button("界面演示").performClick()
        dialog = latestDialog()
    }

    /** Runs the log's pending notice, which the host would drop between tests. */
    @After
    fun settle() {
        dialog.dismiss()
        idle(200)
    }

    /**
     * Reads the dialog's standard message view.
     */
    private fun message() = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun theDialogShowsRecentEntriesAndFollowsNewOnesUntilDismissed() {
        assertTrue(dialog.isShowing)
        assertTrue(message().contains("[activity.resume]"))
        DiagnosticLog.record("test.entry", "first")
        idle(200)
        assertTrue(message().contains("[test.entry] first"))
        // Dismissing removes the follow listener, so later entries leave the message unchanged.
        dialog.dismiss()
        DiagnosticLog.record("test.entry", "second")
        idle(200)
        assertFalse(message().contains("second"))
    }

    @Test
    fun copyPutsTheExportOnTheClipboard() {
        // The neutral button copies the export.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(DiagnosticLog.exportText(), clip.getItemAt(0).text.toString())
        assertTrue(clip.getItemAt(0).text.startsWith("CH592 LED 连接诊断"))
    }

    @Test
    fun shareOffersTheExportAsPlainText() {
        // The negative button wraps the send intent in a chooser.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals(DiagnosticLog.exportText(), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun anEntryMasksAddressesAndStaysOnOneLine() {
        DiagnosticLog.record("ble", "device=AA:BB:CC:DD:EE:FF\nnext")
        // All but the last two address parts are masked, and the newline becomes a space.
        assertTrue(DiagnosticLog.recentText().lines().last().endsWith("[ble] device=**:**:**:**:EE:FF next"))
    }

    @Test
    fun theEntryPast400TrimsTheLogTo300() {
        fun entries() = DiagnosticLog.exportText().lines().count { it.contains("ms [") }
        var before = entries()
        // The log may already hold entries, so the loop waits for the first drop: it must come
        // with the 401st entry and leave 300.
        repeat(401) {
            DiagnosticLog.record("fill", "$it")
            val now = entries()
            if (now < before) {
                assertEquals(401, before + 1)
                assertEquals(300, now)
                return
            }
            before = now
        }
        fail("the log never trimmed")
    }
}
