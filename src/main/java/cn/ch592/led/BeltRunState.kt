package cn.ch592.led

/**
 * Each state has an explicit wireValue, so reordering entries keeps the numbers.
 */
enum class BeltRunState(val wireValue: Int) {
    STOPPED(0),
    RUNNING(1),
    PAUSED(2),
}
