package ca.galbetra.stuart

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.content.Intent
import android.provider.Settings
import android.speech.IRecognitionListener
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.Mic
import stubs.StuartServer

/** Each job run from its start: MainActivity from the manifest, StuartApp's engine, the server stand-in. */
@RunWith(AndroidJUnit4::class)
class JobsTest {
    @get:Rule val screen = createAndroidComposeRule<MainActivity>()
    private lateinit var server: StuartServer
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val engine get() = (app as StuartApp).engine
    private val keyguard get() = shadowOf(app.getSystemService(KeyguardManager::class.java))

    @Before
    fun setUp() {
        server = StuartServer.start(0)
        System.setProperty("stuart.base", "http://127.0.0.1:${server.port()}/api/")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() = server.stop()

    /** Runs the main looper on by 50 ms, giving the server real time to answer. */
    private fun step() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        Thread.sleep(3)
    }

    private fun until(what: String, maxMs: Long = 60_000, done: () -> Boolean) {
        var ms = 0L
        while (!done()) {
            assertTrue("timed out waiting for $what; on screen: ${texts()}", ms < maxMs)
            step()
            ms += 50
        }
        screen.waitForIdle()
    }

    private fun pass(ms: Long) {
        repeat((ms / 50).toInt()) { step() }
        screen.waitForIdle()
    }

    private fun texts() = screen.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    private fun has(text: String) = screen.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) = screen.onNodeWithText(text).performClick()

    /** The orb is the one clickable thing with no text. */
    private fun orb() = screen.onNode(hasClickAction() and !SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))

    private fun card(text: String) =
        screen.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText(text, substring = true))

    private fun pairNow() {
        screen.runOnUiThread { engine.pair(server.code, "test") {} }
        until("the cards") { engine.cards.value.size == 4 }
    }

    private fun lock(locked: Boolean) {
        keyguard.setKeyguardLocked(locked)
        screen.runOnUiThread { engine.refreshLock() }
        screen.waitForIdle()
    }

    private fun said(text: String) = server.voiced.any { it.contains(text) }

    @Test
    fun pair() {
        assertTrue(has("Pair this phone once"))
        val field = screen.onNodeWithText("Pairing code")
        field.performTextInput("ab1")
        screen.onNodeWithText("Pair").assertIsNotEnabled()
        field.performTextInput("2")
        click("Pair")
        until("the server's error") { has("That code isn't right.") }
        field.performTextClearance()
        field.performTextInput(server.code)
        screen.onNodeWithText("Pair").assertIsEnabled().performClick()
        until("the home screen") { has("Unpair this phone") }
        assertNotNull(engine.store.token)
        until("the cards, fetched with the token") { engine.cards.value.isNotEmpty() }
    }

    @Test
    fun talkShowsAndSpeaksTheAnswerThenASecondTapStops() {
        pairNow()
        Mic.hear("tell me a joke")
        orb().performClick()
        var thinking = false
        until("the answer") {
            thinking = thinking || engine.status.value.matches(Regex("Thinking… \\d+s"))
            engine.lines.value.any { it.who == Who.Stuart }
        }
        assertTrue(thinking)
        assertTrue(has("tell me a joke"))
        assertTrue(has("You asked: tell me a joke."))
        until("listening again") { engine.phase.value == Phase.Listening }
        assertEquals(listOf("You asked: tell me a joke.", "I'm only a stand-in, so that's all I can tell you."), server.voiced)
        orb().performClick()
        assertFalse(engine.active)
        assertEquals(Phase.Idle, engine.phase.value)
    }

    @Test
    fun startOverThenGoodbye() {
        pairNow()
        val before = engine.store.conversation()
        Mic.hear("Start over.")
        Mic.hear("Goodbye, Stuart.")
        orb().performClick()
        until("the goodbye") { said("Okay, talk later.") && !engine.active }
        assertTrue(said("Okay, starting fresh."))
        assertTrue(has("New conversation"))
        assertNotEquals(before, engine.store.conversation())
        assertEquals("Goodbye, Stuart.", engine.lines.value.last().text)
    }

    @Test
    fun quietEndsTheConversation() {
        pairNow()
        orb().performClick()
        until("the quiet ending") { has("Stopped listening after a quiet while.") }
        assertFalse(engine.active)
    }

    @Test
    fun aPhoneTheServerForgotEndsTheConversation() {
        pairNow()
        Mic.hear("tell me a joke")
        Mic.hear("tell me a joke")                        // heard only if the answer beat the token's loss
        orb().performClick()
        while (engine.lines.value.none { it.who == Who.Me }) step()
        Thread.sleep(300)                                 // the question reaches the server
        engine.store.token = "forgotten"                  // before its answer is fetched
        until("the end") { !engine.active }
        assertEquals("This phone isn't paired any more.", engine.lines.value.last().text)
        assertFalse(engine.paired.value)
    }

    @Test
    fun lockedTurnThatNeedsAnUnlockAsksOnceMore() {
        pairNow()
        lock(true)
        Mic.hear("read my mail")
        Mic.hear("read my mail")
        orb().performClick()
        until("the first unlock request") { engine.unlocking }
        keyguard.setKeyguardLocked(true)        // declined
        until("the leave-it answer") { said("Okay, I'll leave it.") }
        until("the second unlock request") { engine.unlocking }
        keyguard.setKeyguardLocked(false)       // unlocked
        until("the answer asked again") { has("You asked: read my mail.") }
        assertFalse(engine.locked.value)
    }

    @Test
    fun newChatStartsAFreshConversation() {
        pairNow()
        val before = engine.store.conversation()
        Thread.sleep(2)
        click("New chat")
        assertTrue(has("New conversation"))
        assertNotEquals(before, engine.store.conversation())
    }

    @Test
    fun cardsShowNewestFirstAndFollowTheServer() {
        pairNow()
        assertEquals(listOf("new-1", "gift-1", "deploy-1", "work-1"), engine.cards.value.map { it.id })
        card("🆕 Recipe box")
        assertTrue(has("⚠️ The first build failed."))
        assertFalse(has("Open on Gitea"))                 // its url is not https
        card("🎁 A birthday card maker")
        card("🌐 The blog is live")
        assertTrue(has("✅ Deployed to the web host."))
        assertTrue(has("Open the site"))
        card("🔧 Change to garden-app")
        for (text in listOf("Water the beds in the evening", "Moved the watering timer", "src/timer.js", "Tests: 12 passed", "Full diff on Gitea")) {
            assertTrue(text, has(text))
        }
        Thread { Api(engine.store).action("work-1", "discard", false) }.start()
        until("the change") { engine.cards.value.first().id == "work-1" }
        assertEquals(4, engine.cards.value.size)
        assertEquals("working", engine.cards.value.first().state)
        engine.store.token = "forgotten"                  // the server no longer knows this phone
        until("the pair screen") { has("Pair this phone once") }
        screen.runOnUiThread { engine.pair(server.code, "test") {} }
        until("paired again") { engine.paired.value }
        Thread { Api(engine.store).action("gift-1", "keep", false) }.start()
        until("the change, seen after pairing again") { engine.cards.value.first().id == "gift-1" }
    }

    @Test
    fun announcementsWaitForAnUnlockedIdlePhone() {
        pairNow()
        card("Keep it")
        click("Keep it")                                  // a plain op commits at once
        lock(true)
        until("the card done") { engine.cards.value.any { it.id == "gift-1" && it.state == "done" } }
        pass(3000)
        assertFalse(said("Keep it done"))
        lock(false)
        until("the announcement") { said("A birthday card maker: Keep it done.") }
        assertFalse(said("The blog is live."))            // the first snapshot is not news
    }

    @Test
    fun cardButtonsConfirmCommitAndShowErrors() {
        pairNow()
        card("Discard")
        click("Merge")
        assertTrue(has("Tap again to confirm"))
        screen.mainClock.advanceTimeBy(5100)
        assertFalse(has("Tap again to confirm"))
        click("Merge")
        click("Tap again to confirm")
        until("the card working") { has("⏳ Merge…") }
        card("Discard")
        click("Discard")
        Thread.sleep(300)                                  // the server's refusal arrives
        step()
        assertTrue(has("Still working on the last step."))
        until("the card done") { has("✅ Merge: done.") }
        var answer: String? = null
        lock(true)
        screen.runOnUiThread { engine.press(engine.cards.value[0], Op("x", "X", "", false), false) { answer = it } }
        assertEquals("Unlock the phone first.", answer)
    }

    @Test
    fun dismissedCardsStayGoneAndHttpsLinksOpen() {
        pairNow()
        card("Open the site")
        click("Open the site")
        val view = shadowOf(app).nextStartedActivity!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://blog.home.test", view.dataString)
        card("Dismiss")
        screen.onAllNodesWithText("Dismiss")[0].performClick()     // the failed new project
        card("Dismiss")
        screen.onAllNodesWithText("Dismiss")[0].performClick()     // the deployed blog
        assertEquals(listOf("gift-1", "work-1"), engine.cards.value.map { it.id })
        Thread { Api(engine.store).action("deploy-1", "rollback", true) }.start()
        until("the change") { engine.cardSeq >= 5 }
        assertEquals(listOf("gift-1", "work-1"), engine.cards.value.map { it.id })
    }

    @Test
    fun unpairTakesTwoTaps() {
        pairNow()
        click("Unpair this phone")
        click("Really? Tap again to unpair")
        assertTrue(has("Pair this phone once"))
        assertNull(engine.store.token)
    }

    @Test
    fun setOpensVoiceInputSettings() {
        pairNow()
        click("Set")
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun assistantLaunchShowsOverTheLockAndListens() {
        pairNow()
        val session = Robolectric.setupService(StuartSessionService::class.java).onNewSession(null)
        shadowOf(session).create()
        session.onShow(null, 0)
        val intent = shadowOf(session).lastAssistantActivityIntent
        assertEquals(MainActivity::class.java.name, intent?.component?.className)
        lock(true)
        ActivityScenario.launch<MainActivity>(intent).onActivity {
            assertTrue(shadowOf(it).showWhenLocked)
            assertTrue(engine.active)
        }
    }

    @Test
    fun lockedScreenHidesWhatIsPrivate() {
        pairNow()
        click("New chat")
        lock(true)
        assertTrue(has("Phone locked."))
        for (hidden in listOf("New chat", "Change to garden-app", "Make Stuart your phone's assistant", "Unpair this phone", "New conversation")) {
            assertFalse(hidden, has(hidden))
        }
        val unlockedConversation = engine.store.conversation()
        val lockedConversation = engine.store.conversation(locked = true)
        Mic.hear("What time is it?")
        Mic.hear("Start over.")
        orb().performClick()
        until("the answer") { has("It's ") }
        assertTrue(has("What time is it?"))
        until("the fresh start") { said("Okay, starting fresh.") }
        assertNotEquals(lockedConversation, engine.store.conversation(locked = true))
        assertEquals(unlockedConversation, engine.store.conversation())
    }

    @Test
    fun failedAudioFallsBackToTheLocalVoice() {
        pairNow()
        CoroutineScope(Dispatchers.Main).launch { engine.playParts(listOf("One.", "Two."), "no-such-job") }
        until("the local voice") { ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText } != null }
        assertEquals("One. Two.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        var failure: Throwable? = null
        CoroutineScope(Dispatchers.Main).launch { failure = runCatching { engine.playMp3(byteArrayOf(1, 2, 3)) }.exceptionOrNull() }
        until("the player's error") { failure != null }
        assertTrue(failure is java.io.IOException)
    }

    @Test
    fun recognitionServiceAnswersWithAClientError() {
        val service = Robolectric.setupService(StuartRecognitionService::class.java)
        val errors = mutableListOf<Int>()
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IRecognitionListener::class.java)) { _, m, args ->
            if (m.name == "onError") errors += args[0] as Int
            null
        } as IRecognitionListener
        val callback = ReflectionHelpers.callConstructor(
            RecognitionService.Callback::class.java,
            ClassParameter.from(RecognitionService::class.java, service),
            ClassParameter.from(IRecognitionListener::class.java, listener),
            ClassParameter.from(android.content.AttributionSource::class.java, null),
        )
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onStartListening",
            ClassParameter.from(Intent::class.java, Intent()), ClassParameter.from(RecognitionService.Callback::class.java, callback))
        assertEquals(listOf(SpeechRecognizer.ERROR_CLIENT), errors)
    }
}
