/*
 * Drives the activity in demo mode on a fixed 360 by 640 dp screen and reads every result from the
 * dashboard summary. Settings are changed through tagged views and slider touches at fractions of
 * the view. Pages are left with return or back, both of which save.
 */
package cn.ch592.led

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class KodalumeActivityTest {
    private lateinit var activity: KodalumeActivity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(KodalumeActivity::class.java).setup().get()
    }

    private fun open(page: String) {
        activity.button(page).performClick()
        idle()
    }

    @Test
    fun startsOnTheDefaultDemoState() {
        assertEquals("NIR 100%，RED 100%，剩余 20:00，震动 off，灯闪烁 off，已暂停", activity.summary())
        assertEquals(true, activity.button("界面演示").isShown)
    }

    @Test
    fun brightnessSlidersSetRedAndNir() {
        open("Brightness")
        // For these touches the vertical sliders read from the top: y 0.6 gives RED 40 and y 0.25
        // gives NIR 75.
        activity.tagged("red_slider").touch(0.5f, 0.6f)
        activity.tagged("nir_slider").touch(0.5f, 0.25f)
        activity.tagged("return_settings").performClick()
        assertEquals("NIR 75%，RED 40%", activity.summary().substringBefore("，剩余"))
    }

    @Test
    fun timeStepsKeepOneToSixtyMinutesAndBackSaves() {
        open("Time")
        // The top of the slider is 60 minutes and plus cannot pass it; the bottom is 1 minute,
        // minus cannot go below it, and two plus steps give 03:00.
        activity.tagged("time_slider").touch(0.5f, 0f)
        activity.tagged("time_plus").performClick()
        activity.pressBack()
        assertEquals("剩余 60:00", Regex("剩余 [0-9:]+").find(activity.summary())!!.value)
        open("Time")
        activity.tagged("time_slider").touch(0.5f, 1f)
        activity.tagged("time_minus").performClick()
        activity.tagged("time_plus").performClick()
        activity.tagged("time_plus").performClick()
        activity.pressBack()
        assertEquals("剩余 03:00", Regex("剩余 [0-9:]+").find(activity.summary())!!.value)
    }

    @Test
    fun pulseAndVibrationShowOnTheDial() {
        open("Pulse")
        activity.tagged("pulse_10").performClick()
        activity.tagged("return_settings").performClick()
        open("Vibration")
        // The vibration slider reads across: x 0.55 gives level 2.
        activity.tagged("vibration_slider").touch(0.55f, 0.5f)
        activity.tagged("return_settings").performClick()
        assertEquals("震动 2档，灯闪烁 10Hz", activity.summary().substringAfter("00，").substringBefore("，已"))
    }

    @Test
    fun leavingAPageUnchangedKeepsTheState() {
        open("Pulse")
        activity.tagged("return_settings").performClick()
        assertEquals("NIR 100%，RED 100%，剩余 20:00，震动 off，灯闪烁 off，已暂停", activity.summary())
    }

    @Test
    fun runCountsDownPauseHoldsAndLongPressStops() {
        activity.runButton().performClick()
        // After 3 s, 19:57; a 5 s pause keeps it; long press stops and restores 20:00.
        idle(3_000)
        assertEquals("剩余 19:57，震动 off，灯闪烁 off，正在运行", activity.summary().substringAfter("RED 100%，"))
        activity.runButton().performClick()
        idle(5_000)
        assertEquals("剩余 19:57，震动 off，灯闪烁 off，已暂停", activity.summary().substringAfter("RED 100%，"))
        activity.runButton().performLongClick()
        assertEquals("剩余 20:00，震动 off，灯闪烁 off，已暂停", activity.summary().substringAfter("RED 100%，"))
    }

    @Test
    fun theCountdownEndsAtZeroAndRunStartsAgainAtFullDuration() {
        open("Time")
        activity.tagged("time_slider").touch(0.5f, 1f)
        activity.pressBack()
        activity.runButton().performClick()
        // 61 s passes the 1-minute duration, so the run stops at 00:00; running again starts from
        // 01:00.
        idle(61_000)
        assertEquals("剩余 00:00，震动 off，灯闪烁 off，已暂停", activity.summary().substringAfter("RED 100%，"))
        activity.runButton().performClick()
        assertEquals("剩余 01:00，震动 off，灯闪烁 off，正在运行", activity.summary().substringAfter("RED 100%，"))
    }

    @Test
    fun formatTimePadsMinutesAndSecondsAndFloorsNegatives() {
        // Minutes are not capped at 60, and negatives floor to 00:00.
        assertEquals("02:05", KodalumeDashboardView.formatTime(125))
        assertEquals("100:00", KodalumeDashboardView.formatTime(6_000))
        assertEquals("00:00", KodalumeDashboardView.formatTime(-5))
    }
}
