/*
 * Suspends while the engine's announcer runs and returns when it does.
 */
package ca.galbetra.stuart

suspend fun VoiceEngine.watchCardsAnnouncer() {
    announcer()
}
