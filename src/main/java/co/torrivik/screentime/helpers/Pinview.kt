/*
 * Builds PIN_LENGTH EditText boxes in the init block, each limited to one digit and masked as a
 * numeric password, and keeps them in box order. Each box's text watcher and key listener use the
 * loop index i to reach the next or the previous box. getValue joins the digits of the boxes, and
 * clearValue empties every box and puts the focus back on the first.
 */
package co.torrivik.screentime.helpers

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.widget.EditText
import android.widget.LinearLayout

/**
 * PIN entry: a row of one-digit boxes. Focus moves to the next box after each digit, delete on an
 * empty box goes back one, and the listener hears once every box holds a digit.
 */
class Pinview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * This class always passes true for fromUser.
     */
    interface PinViewEventListener {
        fun onDataEntered(pinview: Pinview, fromUser: Boolean)
    }

    companion object {
        const val PIN_LENGTH = 4
    }

    private val boxes = ArrayList<EditText>()
    private var pinViewEventListener: PinViewEventListener? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        for (i in 0 until PIN_LENGTH) {
            val box = EditText(context)
            box.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            // With one character at most, a key pressed in a full box is dropped, and the watcher
            // does not run for it.
            box.filters = arrayOf(InputFilter.LengthFilter(1))
            box.gravity = Gravity.CENTER
            box.minEms = 2
            box.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Clearing a box, by delete or by clearValue, also fires the watcher; the
                    // empty check keeps that from moving the focus or reporting a PIN.
                    if (s.isNullOrEmpty()) return
                    if (i < PIN_LENGTH - 1) boxes[i + 1].requestFocus()
                    // Checked after every digit, so if all four boxes are full and box 2 is typed
                    // over, the listener hears again.
                    if (boxes.all { it.text.length == 1 }) pinViewEventListener?.onDataEntered(this@Pinview, true)
                }
            })
            box.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN && box.text.isEmpty() && i > 0) {
                    boxes[i - 1].setText("")
                    boxes[i - 1].requestFocus()
                    true
                } else false
            }
            boxes.add(box)
            addView(box)
        }
    }

    fun setPinViewEventListener(listener: PinViewEventListener) {
        pinViewEventListener = listener
    }

    // the digits entered so far, in box order
    fun getValue(): String {
        return boxes.joinToString("") { it.text.toString() }
    }

    fun clearValue() {
        for (box in boxes) box.setText("")
        boxes[0].requestFocus()
    }
}
