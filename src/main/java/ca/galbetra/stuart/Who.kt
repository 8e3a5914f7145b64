/*
 * Three fixed labels, Me, Stuart and Note, ordered as declared.
 */
package ca.galbetra.stuart

enum class Who { Me, Stuart, Note }
