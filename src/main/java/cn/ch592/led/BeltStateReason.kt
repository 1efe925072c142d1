package cn.ch592.led

/**
 * Why the belt sent a state. Each reason has an explicit wireValue, so reordering entries keeps
 * the numbers.
 */
enum class BeltStateReason(val wireValue: Int) {
    // Sent once notifications are enabled.
    SNAPSHOT(0),
    // A command was applied.
    COMMAND(1),
    // The countdown ticked or ended.
    TIMER(2),
}
