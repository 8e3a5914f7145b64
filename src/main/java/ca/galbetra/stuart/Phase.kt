package ca.galbetra.stuart

/** Stages of a voice exchange. */
enum class Phase { Idle, Warming, Listening, Hearing, Heard, Thinking, Speaking }
