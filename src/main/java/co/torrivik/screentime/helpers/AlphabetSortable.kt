/*
 * Lets an item supply the text used to sort it alphabetically.
 */
package co.torrivik.screentime.helpers

interface AlphabetSortable {
    val sortingText: String
}
