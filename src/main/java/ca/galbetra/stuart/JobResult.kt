/*
 * A job's state from a long poll, with the text and audio part ids.
 */
package ca.galbetra.stuart

class JobResult(val done: Boolean, val say: String, val show: String,
                val failed: Boolean, val parts: List<String>,
                val needsUnlock: Boolean = false)
