package ca.galbetra.stuart

import android.Manifest
import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.StuartServer

/** Each job run from its start: MainActivity from the manifest, StuartApp's engine, the server stand-in. */
@RunWith(AndroidJUnit4::class)
class JobsTest {
    @get:Rule val screen = createAndroidComposeRule<MainActivity>()
    private lateinit var server: StuartServer
    private val engine get() = (screen.activity.application as StuartApp).engine

    @Before
    fun setUp() {
        server = StuartServer.start(0)
        System.setProperty("stuart.base", "http://127.0.0.1:${server.port()}/api/")
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() = server.stop()

    /** Runs the main looper on in 50 ms steps until [done], giving the server real time to answer. */
    private fun until(what: String, maxMs: Long = 30_000, done: () -> Boolean) {
        var ms = 0L
        while (!done()) {
            assertTrue("timed out waiting for $what; on screen: ${texts()}", ms < maxMs)
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(3)
            ms += 50
        }
        screen.waitForIdle()
    }

    private fun texts() = screen.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    private fun has(text: String) = screen.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun pair() {
        assertTrue(has("Pair this phone once"))
        val field = screen.onNodeWithText("Pairing code")
        field.performTextInput("ab1")
        screen.onNodeWithText("Pair").assertIsNotEnabled()
        field.performTextInput("2")
        screen.onNodeWithText("Pair").assertIsEnabled().performClick()
        until("the server's error") { has("That code isn't right.") }
        field.performTextClearance()
        field.performTextInput(server.code)
        screen.onNodeWithText("Pair").performClick()
        until("the home screen") { has("Unpair this phone") }
        assertNotNull(engine.store.token)
    }
}
