/*
 * Countdown timer over an injected clock. While running it keeps only a deadline; when paused or
 * stopped it keeps the remaining milliseconds.
 */
package cn.ch592.led

class BeltDemoSession(
    initialConfig: BeltConfig,
    private val clockMs: () -> Long,
) {
    var config = initialConfig
        private set
    private var remainingMs = initialConfig.durationSeconds * 1_000L
    private var deadlineMs: Long? = null

    /**
     * Running ends by itself once the clock reaches the deadline, with no call needed.
     */
    val running: Boolean get() = deadlineMs?.let { clockMs() < it } ?: false

    val remainingSeconds: Int
        get() = ((currentRemainingMs() + 999L) / 1_000L).toInt()

    fun apply(next: BeltConfig) {
        val wasRunning = running
        // A new duration restarts the countdown at its full length; otherwise the time left
        // carries over. Either way a running session keeps running.
        val durationChanged = next.durationSeconds != config.durationSeconds
        remainingMs = if (durationChanged) {
            next.durationSeconds * 1_000L
        } else {
            currentRemainingMs()
        }
        config = next
        deadlineMs = if (wasRunning) clockMs() + remainingMs else null
    }

    fun run() {
        // Resumes from the time left, but a countdown that reached zero restarts from the full
        // duration.
        val start = currentRemainingMs().takeIf { it != 0L } ?: config.durationSeconds * 1_000L
        remainingMs = start
        deadlineMs = clockMs() + remainingMs
    }

    fun pause() {
        remainingMs = currentRemainingMs()
        deadlineMs = null
    }

    fun stop() {
        deadlineMs = null
        remainingMs = config.durationSeconds * 1_000L
    }

    private fun currentRemainingMs(): Long {
        val deadline = deadlineMs
        return if (deadline != null) (deadline - clockMs()).coerceAtLeast(0L) else remainingMs
    }
}
