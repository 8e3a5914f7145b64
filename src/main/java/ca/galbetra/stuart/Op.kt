/*
 * Plain holder of an operation name, label, style and confirm flag.
 */
package ca.galbetra.stuart

class Op(val op: String, val label: String, val style: String, val confirm: Boolean)
