/*
 * Waits 400 ms so the beep can finish, then releases the generator.
 */
package ca.galbetra.stuart

import android.media.ToneGenerator
import kotlinx.coroutines.delay

/**
 * Release [tone] once its beep has had time to play.
 */
internal suspend fun releaseTone(tone: ToneGenerator) {
    delay(400L)
    tone.release()
}
