/*
 * Reports a dialog button press to the implementer as an integer action code.
 */
package co.torrivik.screentime.helpers

interface OnConfirmDialogClickListener {
    fun onDialogButtonClicked(action: Int)
}
