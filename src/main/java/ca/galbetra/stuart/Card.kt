/*
 * Holds one card as parsed from the events reply, including its ops and announcement fields.
 */
package ca.galbetra.stuart

class Card(
    val id: String, val kind: String, val project: String, val title: String, val summary: String,
    val files: String, val checks: String, val url: String,
    val state: String, val note: String, val seq: Int,
    val ops: List<Op>,
    val announce: String, val announceSeq: Int
)
