@file:JvmName("CollectionHelperKt")

package co.torrivik.screentime.helpers

import java.util.Collections

val SORT_BY_ALPHABET = 0
val SORT_BY_NUMERIC = 1

/**
 * Sorts a list by its sorting number, largest first.
 */
fun sortByNumeric(list: List<NumberSortable>) {
    // Sorts in place, so the list must be mutable. A read-only list throws
    // UnsupportedOperationException.
    Collections.sort(list, SortByNumericComparator)
}

/**
 * Sorts a list by alphabet.
 */
fun sortByAlphabet(list: List<AlphabetSortable>) {
    Collections.sort(list, SortByAlphabetComparator)
}
