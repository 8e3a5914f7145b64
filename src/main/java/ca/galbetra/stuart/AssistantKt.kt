package ca.galbetra.stuart

/**
 * Package-level string constant that other code can share.
 */
const val EXTRA_ASSIST = "ca.example.stuart.ASSIST"
