/*
 * Orders elements by their Card seq, ascending, casting each to Card.
 */
package ca.galbetra.stuart

class CardSeqComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Card).seq, (b as Card).seq)
}
