/*
 * Gives the system's voice interaction framework a session object each time one is requested.
 */
package ca.galbetra.stuart

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

/**
 * Voice interaction session service; hands each new session to a [StuartSession].
 */
class StuartSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?): VoiceInteractionSession {
        // Builds a new StuartSession on every call and ignores args.
        return StuartSession(this)
    }
}
