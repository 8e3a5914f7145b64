/*
 * One events reply: the seq to poll after next, and its cards.
 */
package ca.galbetra.stuart

class Events(val seq: Int, val cards: List<Card>)
