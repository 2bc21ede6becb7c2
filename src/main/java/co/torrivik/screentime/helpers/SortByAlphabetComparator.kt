package co.torrivik.screentime.helpers

/**
 * Comparator used for the alphabetic sort.
 */
internal val SortByAlphabetComparator = Comparator<AlphabetSortable> { sortableA, sortableB ->
    sortableA.sortingText.compareTo(sortableB.sortingText)
}
