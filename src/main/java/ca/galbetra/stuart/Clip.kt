package ca.galbetra.stuart

/** Captured audio bytes plus how long of it held voice. */
internal class Clip(val bytes: ByteArray, val voicedMs: Long)
