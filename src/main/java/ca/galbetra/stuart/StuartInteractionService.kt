package ca.galbetra.stuart

import android.service.voice.VoiceInteractionService

/**
 * Being declared a voice-interaction service is what lets us be the *default
 * assistant* — the thing the assistant gesture reaches for. It does nothing
 * itself; StuartSession hands the gesture to the chat UI.
 */
class StuartInteractionService : VoiceInteractionService()
