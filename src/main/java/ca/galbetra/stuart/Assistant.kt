package ca.galbetra.stuart

/**
 * The extra that marks an assistant launch: StuartSession sets it and MainActivity.handle reads it.
 */
const val EXTRA_ASSIST = "ca.example.stuart.ASSIST"
