/*
 * Fetches events after the engine's current cardSeq, with lookback enabled.
 */
package ca.galbetra.stuart

suspend fun VoiceEngine.replayEvents(): Events =
    api.events(since = cardSeq, wait = true)
