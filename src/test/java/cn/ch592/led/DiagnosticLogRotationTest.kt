/*
 * Leaves a current.txt in the diagnostics folder before the activity starts. It then checks that
 * starting moves the file to previous.txt and appends its text to the export under the
 * previous-session heading.
 */
package cn.ch592.led

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Its own class, so its JVM starts DiagnosticLog afresh (surefire does not reuse forks). */
@RunWith(RobolectricTestRunner::class)
class DiagnosticLogRotationTest {
    @Test
    fun aLogLeftByAnEarlierProcessComesBackUnderThePreviousSessionHeading() {
        val directory = File(RuntimeEnvironment.getApplication().filesDir, "diagnostics").apply { mkdirs() }
        File(directory, "current.txt").writeText("earlier process entry")
        // Building the activity runs DiagnosticLog.initialize(), which does the move.
        Robolectric.buildActivity(KodalumeActivity::class.java).setup().get()
        assertTrue(
            DiagnosticLog.exportText()
                .endsWith("========== 上一进程会话（可能因退出或权限撤销而结束） ==========\nearlier process entry")
        )
        assertEquals("earlier process entry", File(directory, "previous.txt").readText())
    }
}
