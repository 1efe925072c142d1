/*
 * Immutable snapshot of dashboard values: two percentages, a countdown defaulting to 1200 seconds,
 * flags and labels.
 */
package cn.ch592.led

data class DashboardState(
    val nirPercent: Int = 100,
    val redPercent: Int = 100,
    val remainingSeconds: Int = 20 * 60,
    val running: Boolean = false,
    val pulseLabel: String = "off",
    val vibrationLabel: String = "off",
    val connectionLabel: String = "界面演示",
    val controlsEnabled: Boolean = true,
)
