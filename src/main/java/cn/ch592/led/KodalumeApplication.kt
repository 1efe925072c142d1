/*
 * Application owning one BleSession, built on first access to bleSession.
 */
package cn.ch592.led

import android.app.Application

class KodalumeApplication : Application() {
    val bleSession by lazy { BleSession(this) }
}
