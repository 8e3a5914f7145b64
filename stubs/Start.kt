/*
 * The start: Robolectric stands in for the phone and does what Android does when the app is
 * launched, creating StuartApp and MainActivity from the manifest. The app talks to the server
 * that -Dstuart.base names; the main looper runs for -Dstuart.runMs (10 s by default), then the
 * texts on screen are printed.
 * Run from the project root:  mvn test -Dtest=Start -Dstuart.base=http://127.0.0.1:8787/api/
 */
package stubs

import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import ca.galbetra.stuart.MainActivity
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class Start {
    @get:Rule val screen = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val until = SystemClock.uptimeMillis() + (System.getProperty("stuart.runMs") ?: "10000").toLong()
        while (SystemClock.uptimeMillis() < until) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)   // lets replies from the server arrive in real time
        }
        val texts = screen.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("On screen:\n" + texts.joinToString("\n"))
    }
}
