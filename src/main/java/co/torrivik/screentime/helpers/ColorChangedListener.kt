/*
 * Callback that receives a color as separate red, green and blue values.
 */
package co.torrivik.screentime.helpers

interface ColorChangedListener {
    fun onColorChanged(r: Int, g: Int, b: Int)
}
