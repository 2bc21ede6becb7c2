package co.torrivik.screentime.helpers

/**
 * Comparator used for the numeric sort, largest number first.
 */
internal val SortByNumericComparator = Comparator<NumberSortable> { sortableA, sortableB ->
    sortableB.getSortingNumber() - sortableA.getSortingNumber()
}
