/*
 * Checks BeltDemoSession's countdown against a millisecond clock the test moves by hand, and
 * BeltConfig.isValid at its limits, without Android.
 */
package cn.ch592.led

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BeltRulesTest {
    private var now = 0L
    private val session = BeltDemoSession(BeltConfig()) { now }

    @Test
    fun pauseKeepsTheTimeLeft() {
        session.run()
        now += 90_500
        session.pause()
        now += 60_000
        // 1200 - 90.5 = 1109.5 s shows as 1110, and the 60 s paused do not count; 10 s more gives
        // 1100.
        assertEquals(1_110, session.remainingSeconds)
        session.run()
        now += 10_000
        assertEquals(1_100, session.remainingSeconds)
    }

    @Test
    fun aNewDurationRestartsTheCountdownWhileOtherChangesKeepIt() {
        session.run()
        now += 30_000
        session.apply(session.config.copy(nirPercent = 50))
        // After 30 s: 1170, kept through a brightness change; a new duration restarts at 600 and
        // keeps running.
        assertEquals(1_170, session.remainingSeconds)
        session.apply(session.config.copy(durationSeconds = 600))
        assertEquals(600, session.remainingSeconds)
        assertTrue(session.running)
    }

    @Test
    fun anExpiredRunStopsAtZeroAndRestartsAtFullDuration() {
        session.run()
        now += 1_200_000
        assertFalse(session.running)
        assertEquals(0, session.remainingSeconds)
        session.run()
        assertEquals(1_200, session.remainingSeconds)
        assertTrue(session.running)
    }

    @Test
    fun configValidityAtItsBounds() {
        assertTrue(BeltConfig(0, 0, 60, 0, 0).isValid)
        assertTrue(BeltConfig(100, 100, 3_600, 40, 3).isValid)
        // Each just outside a limit, plus 90 s, which is inside the range but still refused, and
        // pulse 20.
        listOf(
            BeltConfig(nirPercent = 101), BeltConfig(redPercent = -1), BeltConfig(durationSeconds = 0),
            BeltConfig(durationSeconds = 3_660), BeltConfig(durationSeconds = 90), BeltConfig(pulseHz = 20),
            BeltConfig(vibrationLevel = 4),
        ).forEach { assertFalse(it.toString(), it.isValid) }
    }
}
