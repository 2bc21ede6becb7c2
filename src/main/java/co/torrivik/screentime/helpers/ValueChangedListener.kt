/*
 * Declares a single-method callback that receives one integer value.
 */
package co.torrivik.screentime.helpers

interface ValueChangedListener {

    fun onValueChanged(value: Int)
}
