package ca.galbetra.stuart

import java.io.IOException

/** Raised when the app is not paired. */
class NotPaired : IOException("not paired")
