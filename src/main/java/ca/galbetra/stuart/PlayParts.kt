/*
 * Plays a job's audio parts in order while the next part downloads in the background, and falls
 * back to local speech when a fetch or playback fails.
 */
package ca.galbetra.stuart

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

/**
 * Play the audio for [parts] in order, fetching the next part while the current one plays.
 *
 * If a part cannot be fetched or played, the remaining text is spoken by [VoiceEngine.local]
 * instead. supervisorScope keeps a failed lookahead from cancelling the caller.
 *
 * @throws CancellationException when this scope is cancelled.
 */
internal suspend fun VoiceEngine.playParts(
    parts: List<String>,
    job: String,
) {
    supervisorScope {
        var next = async(Dispatchers.IO) { firstAudio(job) }
        parts.forEachIndexed { i, _ ->
            val bytes =
                try {
                    next.await()
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling this scope is not mistaken for a failed fetch.
                    throw e
                } catch (e: Exception) {
                    // Speaks the current part and all later ones locally; with 3 parts, a failure
                    // at i = 1 speaks parts 1 and 2.
                    local.say(VoiceEngine.speakable(parts.drop(i).joinToString(" ")))
                    return@supervisorScope
                }
            // At i = 0 this prefetches server part 1; the last part starts no fetch.
            if (i + 1 < parts.size) next = async(Dispatchers.IO) { nextAudio(job, i) }
            try {
                playMp3(bytes)
            } catch (e: IOException) {
                local.say(VoiceEngine.speakable(parts.drop(i).joinToString(" ")))
                return@supervisorScope
            }
        }
    }
}
