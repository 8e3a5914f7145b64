/*
 * Keeps the pairing token and conversation ids in app-private shared preferences. Locked and
 * unlocked use each have their own id key and last-use time.
 */
package ca.galbetra.stuart

import android.content.Context
import java.util.Locale

class Store(context: Context) {
    private val prefs = context.getSharedPreferences("stuart", Context.MODE_PRIVATE)

    // The pairing token; null removes it.
    var token: String?
        get() = prefs.getString("token", null)
        set(value) {
            prefs.edit().apply { if (value == null) remove("token") else putString("token", value) }.apply()
        }

    /**
     * The current conversation id, kept separately for locked and unlocked use. A new one is
     * started when [fresh] is set or after [CONVERSATION_TIMEOUT_MS] of quiet.
     */
    fun conversation(fresh: Boolean = false, locked: Boolean = false): String {
        val key = if (locked) "convLocked" else "conv"
        val now = System.currentTimeMillis()
        val old = prefs.getString(key, null)
        // The old id is reused only if it exists, fresh is false and it was last used under 30
        // minutes ago. For example, a use 10 minutes ago returns the old id and moves its time to
        // now.
        if (!fresh && old != null && now - prefs.getLong("${key}Last", 0) < CONVERSATION_TIMEOUT_MS) {
            prefs.edit().putLong("${key}Last", now).apply()
            return old
        }
        // The id is the current time in seconds with six decimals. For example, now = 1234567 ms
        // gives "1234.567000". Locale.US keeps the decimal point a dot.
        val id = "%.6f".format(Locale.US, now / 1000.0)
        prefs.edit().putString(key, id).putLong("${key}Last", now).apply()
        return id
    }

    companion object {
        /** A quiet half hour starts a new conversation. */
        const val CONVERSATION_TIMEOUT_MS = 30 * 60 * 1000L
    }
}
