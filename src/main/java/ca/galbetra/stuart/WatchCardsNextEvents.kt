/*
 * Long-polls the events after the engine's current cardSeq.
 */
package ca.galbetra.stuart

suspend fun VoiceEngine.nextEvents(): Events =
    api.events(since = cardSeq, wait = true)
