/*
 * Commands, each with the integer it is sent as through wireValue.
 */
package cn.ch592.led

enum class BeltAction(val wireValue: Int) {
    SET(1),
    RUN_RESUME(2),
    PAUSE(3),
    STOP(4),
}
