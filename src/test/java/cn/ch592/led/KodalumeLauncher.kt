package cn.ch592.led

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in Robolectric, its host here, beside the belt's stand-in, and saves a screenshot:
 * mvn -B test -Dtest=KodalumeLauncher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class KodalumeLauncher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Done before the activity is built, so the adapter is already on and the belt advertised
        // when setup() runs the activity's lifecycle.
        BeltStandIn(app).install()
        shadowOf(app).grantPermissions(*BleSession.permissions)
        val screen = Robolectric.buildActivity(KodalumeActivity::class.java).setup().get().window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/kodalume-screen.png").absoluteFile
        // PNG is lossless, so the quality of 100 is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}
