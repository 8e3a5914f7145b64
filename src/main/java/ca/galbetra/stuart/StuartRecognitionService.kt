/*
 * Provides a recognition service that answers every start request with a client error and ignores
 * stop and cancel. Any exception thrown while reporting the error is swallowed, so
 * onStartListening never throws.
 */
package ca.galbetra.stuart

import android.content.Intent
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

/**
 * A stub recognizer. Declared so the default-assistant role can be offered to us at all
 * (VoiceInteractionServiceInfo rejects an interaction service with no recognizer), but
 * deliberately inert: if anything ever binds to it, it reports an error and hears nothing.
 */
class StuartRecognitionService : RecognitionService() {
    override fun onStartListening(recognizerIntent: Intent?, listener: Callback?) {
        try {
            listener?.error(SpeechRecognizer.ERROR_CLIENT)
        } catch (_: Exception) {}
    }

    override fun onStopListening(listener: Callback?) {}

    override fun onCancel(listener: Callback?) {}
}
