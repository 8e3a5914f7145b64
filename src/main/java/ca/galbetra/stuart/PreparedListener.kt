/*
 * Starts playback once asynchronous preparation finishes; one stateless instance serves every
 * player.
 */
package ca.galbetra.stuart

import android.media.MediaPlayer

/** Starts playback as soon as the player is prepared. */
internal object PreparedListener : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mediaPlayer: MediaPlayer) {
        mediaPlayer.start()
    }
}
