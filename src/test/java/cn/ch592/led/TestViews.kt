package cn.ch592.led

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Finds the app's views as a user sees them: by text, tag or description. */
fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } } ?: emptyList())

fun Activity.find(match: (View) -> Boolean): View = window.decorView.tree().first(match)
fun Activity.button(text: String): View = find { it is Button && it.text == text }
fun Activity.tagged(tag: String): View = find { it.tag == tag }
fun Activity.runButton(): View = find { it is ImageButton }
/** The dial's spoken summary: NIR, RED, time left, vibration, pulse and whether it runs. */
fun Activity.summary(): String = find { it.contentDescription?.startsWith("NIR ") == true }.contentDescription.toString()
fun Activity.pressBack() {
    for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
    idle()
}
fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** A finger down and up at a fraction of the view's width and height. */
fun View.touch(x: Float, y: Float) {
    val time = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        val event = MotionEvent.obtain(time, time, action, width * x, height * y, 0)
        dispatchTouchEvent(event)
        event.recycle()
    }
    idle()
}
