package ca.galbetra.stuart

/**
 * Fetch part [index] + 1 of [job]'s audio.
 */
internal suspend fun VoiceEngine.audioPart(
    job: String,
    index: Int,
): ByteArray = api.audio(job, index + 1)
