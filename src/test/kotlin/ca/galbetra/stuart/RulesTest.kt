package ca.galbetra.stuart

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules a conversation rests on: control phrases, what is spoken, and conversation ids. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    @Test
    fun controlPhrasesMatchOnlyAWholeTranscript() {
        for (s in listOf("Goodbye.", "okay, bye-bye", "That's all, Stuart.", "I'm done", "Stop listening!")) {
            assertTrue(s, VoiceEngine.GOODBYE.matches(s))
        }
        for (s in listOf("say goodbye to grandma", "I'm done with the list, what's next?")) {
            assertFalse(s, VoiceEngine.GOODBYE.matches(s))
        }
        assertTrue(VoiceEngine.NEW_CONV.matches("Start over."))
        assertFalse(VoiceEngine.NEW_CONV.matches("start over with the list"))
        assertTrue(VoiceEngine.NOISE_WORDS.matches("Thank you."))
        assertFalse(VoiceEngine.NOISE_WORDS.matches("thank you for the list"))
    }

    @Test
    fun speakableDropsLinksAndMarkup() {
        assertEquals("Done here", VoiceEngine.speakable("**Done** [here]"))
        assertEquals("See it.", VoiceEngine.speakable("See https://blog.home.test/a?b=1 it."))
        assertEquals("one two", VoiceEngine.speakable("# one\n\n  two"))
    }

    @Test
    fun conversationIdLastsHalfAnHourOfQuietForEachLockState() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val store = Store(context)
        val id = store.conversation()
        Thread.sleep(2)
        assertEquals(id, store.conversation())
        val locked = store.conversation(locked = true)
        assertNotEquals(id, locked)
        assertEquals(id, store.conversation())
        Thread.sleep(2)
        assertNotEquals(id, store.conversation(fresh = true))
        val current = store.conversation()
        context.getSharedPreferences("stuart", Context.MODE_PRIVATE).edit()
            .putLong("convLast", System.currentTimeMillis() - Store.CONVERSATION_TIMEOUT_MS - 1).apply()
        Thread.sleep(2)
        assertNotEquals(current, store.conversation())
        assertEquals(locked, store.conversation(locked = true))
    }
}
