package co.torrivik.screentime.helpers

/**
 * Two sort orders, each tied to an integer code, 0 or 1.
 */
enum class SortType(val type: Int) {
    SORT_BY_ALPHABET(0),
    SORT_BY_NUMERIC(1)
}
