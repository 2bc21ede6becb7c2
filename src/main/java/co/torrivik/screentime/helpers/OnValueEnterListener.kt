/*
 * Passes entered text together with its Popupable model and an index.
 */
package co.torrivik.screentime.helpers

interface OnValueEnterListener {
    fun onValueEntered(text: String?, model: Popupable, index: Int)
}
