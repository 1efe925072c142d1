/*
 * Names the four settings pages the dashboard's buttons open.
 */
package cn.ch592.led

enum class BeltSettingPage {
    BRIGHTNESS,
    TIME,
    PULSE,
    VIBRATION,
}
