package ca.galbetra.stuart

/** What to say and show in answer. */
internal class Reply(
    val say: String,
    val show: String,
    val failed: Boolean,
    val job: String?,
    val parts: List<String>,
    val needsUnlock: Boolean = false,
)
