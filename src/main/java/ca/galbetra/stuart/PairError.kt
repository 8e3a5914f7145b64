package ca.galbetra.stuart

/**
 * Pair this device using [code] under [label]; returns the server's answer.
 */
internal suspend fun VoiceEngine.pairError(
    code: String,
    label: String,
): String? = api.pair(code, label)
