/*
 * Defaults are full output for 20 minutes. isValid accepts only whole minutes from 1 to 60, pulse
 * 0, 10 or 40, and vibration 0 to 3.
 */
package cn.ch592.led

data class BeltConfig(
    val nirPercent: Int = 100,
    val redPercent: Int = 100,
    val durationSeconds: Int = 20 * 60,
    val pulseHz: Int = 0,
    val vibrationLevel: Int = 0,
) {
    val isValid: Boolean
        get() = nirPercent in 0..100 &&
            redPercent in 0..100 &&
            durationSeconds in 60..3_600 &&
            durationSeconds % 60 == 0 &&
            pulseHz in setOf(0, 10, 40) &&
            vibrationLevel in 0..3
}
