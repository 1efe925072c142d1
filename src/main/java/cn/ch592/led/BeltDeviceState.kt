/*
 * Snapshot of device state: the applied config, countdown, run state and actual output levels.
 * running is true only for RUNNING.
 */
package cn.ch592.led

data class BeltDeviceState(
    val config: BeltConfig,
    val remainingSeconds: Int,
    val runState: BeltRunState,
    val lastSequence: Int,
    val actualNirPercent: Int,
    val actualRedPercent: Int,
    val actualVibrationPercent: Int,
    val reason: BeltStateReason,
    val revision: Int,
) {
    val running: Boolean get() = runState == BeltRunState.RUNNING
}
