/*
 * Orders cards by their seq, ascending.
 */
package ca.galbetra.stuart

class CardSeqComparator : Comparator<Card> {
    override fun compare(a: Card, b: Card): Int = compareValues(a.seq, b.seq)
}
