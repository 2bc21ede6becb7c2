/*
 * Lets a model set and return a text value for each integer popupable type.
 */
package co.torrivik.screentime.helpers

interface Popupable {
    fun setData(text: String?, popupableType: Int)
    fun getData(popupableType: Int): String
}
