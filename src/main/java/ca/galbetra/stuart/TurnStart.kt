package ca.galbetra.stuart

/**
 * What the next voice turn will invoke: the job to run, what to say, and whether it is lock-aware.
 */
class TurnStart(
    val job: String?,
    val say: String?,
    val lockAware: Boolean = false,
)
