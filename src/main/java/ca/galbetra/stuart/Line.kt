/*
 * One line of the conversation as the UI draws it.
 */
package ca.galbetra.stuart

/**
 * [fromLock] is stamped by VoiceEngine.add with whether the phone was locked when the line was
 * made; only such lines are [safe] to show on a locked screen.
 */
data class Line(
    val who: Who,
    val text: String,
    val show: String = "",
    val failed: Boolean = false,
    val fromLock: Boolean = false,
) {
    val safe get() = fromLock
}
