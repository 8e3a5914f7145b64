/*
 * Turns MediaPlayer errors into an IOException on the waiting coroutine, so a playback failure
 * surfaces instead of leaving it suspended.
 */
package ca.galbetra.stuart

import android.media.MediaPlayer
import kotlinx.coroutines.CancellableContinuation
import java.io.IOException
import kotlin.coroutines.resumeWithException

/**
 * Errors resume with an [IOException] rather than hang, so [playMp3] always returns.
 */
internal class ErrorListener(private val cont: CancellableContinuation<Unit>) :
    MediaPlayer.OnErrorListener {
    override fun onError(
        player: MediaPlayer,
        what: Int,
        extra: Int,
    ): Boolean {
        if (cont.isActive) cont.resumeWithException(IOException("playback error $what"))
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        return true
    }
}
