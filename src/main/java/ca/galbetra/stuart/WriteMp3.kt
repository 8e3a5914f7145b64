/*
 * Writes synthesized audio bytes to a file, replacing any earlier contents, for playMp3 to decode.
 */
package ca.galbetra.stuart

import java.io.File

/**
 * Persist synthesized audio to [file] so that [playMp3] can decode it.
 */
internal suspend fun writeMp3(
    file: File,
    bytes: ByteArray,
) {
    file.writeBytes(bytes)
}
