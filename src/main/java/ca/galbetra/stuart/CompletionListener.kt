/*
 * Bridges MediaPlayer's completion callback to a coroutine suspended until playback ends.
 */
package ca.galbetra.stuart

import android.media.MediaPlayer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Resumes the waiting coroutine when [mediaPlayer] finishes playing. */
internal class CompletionListener(private val cont: CancellableContinuation<Unit>) :
    MediaPlayer.OnCompletionListener {
    override fun onCompletion(mediaPlayer: MediaPlayer) {
        // The guard skips a continuation that was already cancelled or resumed, since resuming it
        // twice would throw.
        if (cont.isActive) cont.resume(Unit)
    }
}
