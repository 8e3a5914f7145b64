/*
 * Fetches events with no starting point and lookback turned off.
 */
package ca.galbetra.stuart

suspend fun VoiceEngine.firstEvents(): Events = api.events(since = null, wait = false)
