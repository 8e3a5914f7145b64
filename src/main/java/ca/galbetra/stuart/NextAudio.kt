package ca.galbetra.stuart

/**
 * Fetch the part after part [index] of [job]'s audio.
 */
internal suspend fun VoiceEngine.nextAudio(
    job: String,
    index: Int,
): ByteArray = api.audio(job, index + 1)
