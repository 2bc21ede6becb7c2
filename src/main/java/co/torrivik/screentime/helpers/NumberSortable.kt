/*
 * Lets implementers give an integer key that callers can sort by.
 */
package co.torrivik.screentime.helpers

interface NumberSortable {
    fun getSortingNumber(): Int
}
