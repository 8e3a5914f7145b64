/*
 * Fetches the current cards, with no starting point and no wait.
 */
package ca.galbetra.stuart

suspend fun VoiceEngine.firstEvents(): Events = api.events(since = null, wait = false)
