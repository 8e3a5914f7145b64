package ca.galbetra.stuart

/** Fetch part 0 of [job]'s answer (see [nextAudio]). */
internal suspend fun VoiceEngine.firstAudio(job: String): ByteArray = api.audio(job, 0)
