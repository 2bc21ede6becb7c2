/*
 * Builds and shows the app's custom-styled dialogs: a spinner progress dialog held in a companion
 * object, plus top-level functions for a text-entry popup, confirm and single-button alert
 * dialogs, two picker dialogs and subscription prompts. Most of them inflate a shared title layout
 * and a body layout, fill texts from resource ids, set a transparent window background and report
 * the user's choice through a listener. Choices go back as PopupHelper's action constants, and
 * entered values go back as strings. The module-level alertDialog is shared by the confirm, alert
 * and subscription dialogs, and each of those returns without showing anything while the previous
 * one is still showing.
 */
package co.torrivik.screentime.helpers

import android.app.Activity
import android.app.ProgressDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Html
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import co.torrivik.screentime.R

class PopupHelper {

    companion object {

        /**
         * Action codes passed to onDialogButtonClicked: 0 for the cancel or close button, 1 for
         * the confirming button.
         */
        val DIALOG_ACTION_NO = 0
        val DIALOG_ACTION_YES = 1

        /**
         * Only one progress dialog is tracked at a time; showProgressDialog dismisses the tracked
         * one before building a new one.
         */
        private var progressDialog: ProgressDialog? = null

        /**
         * When both message_res and messageString are given, messageString wins because it is set
         * second; with neither, the spinner shows no message.
         */
        fun showProgressDialog(activity: Activity, message_res: Int? = null, cancelable: Boolean = false, messageString: String? =null) {

            if (progressDialog != null)
                hideProgressDialog()


            progressDialog = ProgressDialog(activity)
            if(message_res!=null)
            progressDialog!!.setMessage(activity.getString(message_res))
            if(messageString!=null)
                progressDialog!!.setMessage(messageString)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog!!.setCancelable(cancelable)
            // On a finishing activity the dialog is not shown but is still stored, so a later
            // hideProgressDialog still clears it.
            if (!activity.isFinishing)
                progressDialog!!.show()
        }

        /**
         * Dismisses and forgets the tracked dialog; it does nothing when none is tracked, so it
         * may be called when nothing is showing.
         */
        fun hideProgressDialog() {
            if (progressDialog != null) {
                if (progressDialog != null)
                    progressDialog!!.dismiss()
                if (progressDialog != null)
                    progressDialog!!.cancel()
                progressDialog = null
            }
        }
    }



}

/**
 * Shared by openConfirmDialog, openAlertDialog and the three subscription prompts; while it is
 * showing, those functions show nothing new. It is typed as Dialog because the subscription
 * prompts store plain Dialogs, so the AlertDialog paths cast it back.
 */
var alertDialog: Dialog? = null

/**
 * Opens a text-entry popup and hands the typed text, popupableModel and index back through
 * onValueEnterListener; index defaults to -1 and is passed on unchanged.
 */
fun openEnterValuePopup(
    popupableModel: Popupable,
    index: Int = -1,
    context: Context, layoutInflater: LayoutInflater, dialog_title: Int, dialog_hint: Int, dialog_continue: Int,
    noInputMessage: Int, icon: Int, inputType: Int = InputType.TYPE_CLASS_TEXT, onValueEnterListener: OnValueEnterListener
) {
    val builder = AlertDialog.Builder(context)
    // This is a local AlertDialog, so this popup neither checks nor sets the shared alertDialog
    // and can open while another dialog is showing.
    val alertDialog: AlertDialog = builder.create()
    val dialogTitleView = layoutInflater.inflate(R.layout.helper_popup_dialog_title, null)
    val dialogBodyView = layoutInflater.inflate(R.layout.helper_popup_enter_value_dialog_body, null)
    val dialogTitle = dialogTitleView.findViewById<View>(R.id.dialog_title) as TextView
    val dialogTitleIcon = dialogTitleView.findViewById<View>(R.id.icon_title) as ImageView
    val editText = dialogBodyView.findViewById<View>(R.id.et_comment) as EditText
    val btnContinue = dialogBodyView.findViewById<Button>(R.id.btn_continue)
    editText.setHint(dialog_hint)
    btnContinue.setText(dialog_continue)
    // Callers can pass another InputType, such as number input, instead of the default plain text.
    editText.inputType = inputType

    dialogTitle.text = context.getString(dialog_title)
    dialogTitleIcon.setImageResource(icon)
    alertDialog.setCustomTitle(dialogTitleView)

    btnContinue.setOnClickListener {
        // Empty input only shows the noInputMessage toast and leaves the popup open for another
        // try.
        if (editText.text.length < 1) {
            Toast.makeText(context, context.getString(noInputMessage), Toast.LENGTH_SHORT).show()
        } else {
            // The listener runs before the dialog is dismissed.
            onValueEnterListener.onValueEntered(editText.text.toString(), popupableModel, index)
            alertDialog.dismiss()
            alertDialog.cancel()
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // toggleSoftInput flips the keyboard state, so this call reverses the toggle made when
            // the popup opened.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }
    }
    alertDialog.setView(dialogBodyView)
    // After showing, the soft keyboard is forced open so the user can type at once; the Continue
    // handler toggles it back after a valid entry.
    alertDialog.show()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
}

/**
 * Opens a two-button confirm dialog and returns it, or returns null without showing anything when
 * a shared dialog is already showing. icon defaults to -1, which hides the title icon; any value
 * from 0 up is used as a drawable resource.
 */
fun openConfirmDialog(
    index : Int = -1,
    context: Context, layoutInflater: LayoutInflater, dialog_title_res: Int, dialog_text_res: Int,
    dialog_continue_res: Int, dialog_cancel_res: Int, icon: Int = -1,
    onConfirmDialogClickListener: OnConfirmDialogClickListener
): AlertDialog? {

    if (alertDialog?.isShowing == true) {
        return null
    }
    val builder = AlertDialog.Builder(context)
    // Stored in the shared alertDialog so later calls see it through the isShowing guard.
    alertDialog = builder.create()
    val dialogTitleView = layoutInflater.inflate(R.layout.helper_popup_dialog_title, null)
    val dialogBodyView = layoutInflater.inflate(R.layout.helper_popup_confirm_dialog_body, null)
    val dialogTitle = dialogTitleView.findViewById<View>(R.id.dialog_title) as TextView
    val dialogTitleIcon = dialogTitleView.findViewById<View>(R.id.icon_title) as ImageView
    val txtMessage = dialogBodyView.findViewById<View>(R.id.message) as TextView
    val btnContinue = dialogBodyView.findViewById<Button>(R.id.btn_continue)
    val btnCancel = dialogBodyView.findViewById<Button>(R.id.btn_cancel)
    txtMessage.setText(dialog_text_res)
    btnContinue.setText(dialog_continue_res)
    btnCancel.setText(dialog_cancel_res)
    dialogTitle.text = context.getString(dialog_title_res)
    if (icon > -1) {
        dialogTitleIcon.setImageResource(icon)
    } else {
        dialogTitleIcon.visibility = View.GONE
    }
    (alertDialog!! as AlertDialog).setCustomTitle(dialogTitleView)

    // Both buttons close the dialog first and then report 1 (yes) or 0 (no). The shared reference
    // is kept, but once dismissed it stops blocking new dialogs because isShowing is false.
    btnContinue.setOnClickListener {
        alertDialog!!.dismiss()
        alertDialog!!.cancel()
        onConfirmDialogClickListener.onDialogButtonClicked(PopupHelper.DIALOG_ACTION_YES)
    }

    btnCancel.setOnClickListener {
        alertDialog!!.dismiss()
        alertDialog!!.cancel()
        onConfirmDialogClickListener.onDialogButtonClicked(PopupHelper.DIALOG_ACTION_NO)
    }
    // A transparent window background means only the inflated layouts' own backgrounds are
    // visible.
    alertDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    (alertDialog!! as AlertDialog).setView(dialogBodyView)
    alertDialog!!.show()
    return alertDialog!! as AlertDialog
}

/**
 * Opens a single-button message dialog whose text comes from a string rather than a resource. It
 * returns null and shows nothing if a shared dialog is already showing, and the title resource
 * also picks the colour scheme.
 */
fun openAlertDialog(
    context: Context, dialog_title_res: Int,
    dialogText: String, dialog_continue_res: Int, onConfirmDialogClickListener: OnConfirmDialogClickListener
): AlertDialog? {

    if (alertDialog?.isShowing == true) {
        return null
    }
    val builder = AlertDialog.Builder(context)
    alertDialog = builder.create()
    val dialogTitleView = LayoutInflater.from(context).inflate(R.layout.helper_popup_dialog_title, null)
    val dialogBodyView = LayoutInflater.from(context).inflate(R.layout.helper_popup_confirm_dialog_body, null)
    val dialogTitle = dialogTitleView.findViewById<View>(R.id.dialog_title) as TextView
    val dialogTitleIcon = dialogTitleView.findViewById<View>(R.id.icon_title) as ImageView
    val txtMessage = dialogBodyView.findViewById<View>(R.id.message) as TextView
    val btnContinue = dialogBodyView.findViewById<Button>(R.id.btn_continue)
    // Of the three buttons in the confirm body, only the one with id btn_Cancel stays visible and
    // acts as the OK button; btn_continue and btn_cancel are hidden below.
    val btnConfirm = dialogBodyView.findViewById<Button>(R.id.btn_Cancel)
    val btnNo = dialogBodyView.findViewById<Button>(R.id.btn_cancel)
    val llsubhead = dialogTitleView.findViewById<LinearLayout>(R.id.llsubhead)

    txtMessage.text = dialogText
    btnConfirm.setText(dialog_continue_res)
    btnNo.visibility = View.GONE
    btnConfirm.visibility = View.VISIBLE
    btnContinue.visibility = View.GONE
    dialogTitle.text = context.getString(dialog_title_res)
    dialogTitleIcon.visibility = View.VISIBLE

    // Title R.string.error gives the orange header, warning icon and orange button;
    // R.string.success gives the green header, check icon and green button; any other title keeps
    // the default header and hides the icon.
    if (dialog_title_res == R.string.error) {
        llsubhead.setBackgroundResource(R.drawable.bg_top_round_medium_orange)
        dialogTitleIcon.setImageResource(R.drawable.ic_warning)
        btnConfirm.setBackgroundResource(R.drawable.button_background_round_orange)
    } else if (dialog_title_res == R.string.success) {
        llsubhead.setBackgroundResource(R.drawable.bg_top_round_medium_green)
        dialogTitleIcon.setImageResource(R.drawable.ic_baseline_check_circle_outline_24)
        btnConfirm.setBackgroundResource(R.drawable.button_background_round_green)
    } else {
        llsubhead.setBackgroundResource(R.drawable.bg_top_round_medium)
        dialogTitleIcon.visibility = View.GONE
    }
    (alertDialog!! as AlertDialog).setCustomTitle(dialogTitleView)

    btnConfirm.setOnClickListener {
        alertDialog!!.dismiss()
        alertDialog!!.cancel()
        // The shared reference is cleared before the listener runs. The listener is only ever told
        // 1 (yes), as this dialog has no no-button.
        alertDialog = null
        onConfirmDialogClickListener.onDialogButtonClicked(PopupHelper.DIALOG_ACTION_YES)
    }

    alertDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    (alertDialog!! as AlertDialog).setView(dialogBodyView)
    alertDialog!!.show()
    return alertDialog!! as AlertDialog
}

/**
 * Opens a dialog with two NumberPickers, numberPicker and numberPickerMin, each with its own
 * range, start value and Formatter, and returns it. Both Formatters default to the plain integer
 * text, and Continue reports the two values joined as "value:valueMin".
 */
fun openNumberPickerDialog(
    minNumber: Int, maxNumber: Int, selectedValue: Int, minNumberMin : Int, maxNumberMin : Int, selectedValueMin : Int,
    popupableModel: Popupable,  index : Int = -1,
    appComaptActivity: AppCompatActivity, layoutInflater: LayoutInflater,
    dialog_title: Int, dialog_continue: Int, icon: Int,
    formatter : NumberPicker.Formatter = NumberPicker.Formatter{  value: Int -> value.toString()}, formatterMin : NumberPicker.Formatter = NumberPicker.Formatter{  value: Int -> value.toString()},
    onValueEnterListener: OnValueEnterListener
): AlertDialog {

    val builder = AlertDialog.Builder(appComaptActivity)
    val dialog: AlertDialog = builder.create()
    val dialogTitleView = layoutInflater.inflate(R.layout.helper_popup_dialog_title, null)
    val dialogBodyView = layoutInflater.inflate(R.layout.helper_popup_number_picker_dialog_body, null)
    val dialogTitle = dialogTitleView.findViewById<View>(R.id.dialog_title) as TextView
    val dialogTitleIcon = dialogTitleView.findViewById<View>(R.id.icon_title) as ImageView
    val btnContinue = dialogBodyView.findViewById<Button>(R.id.btn_continue)
    val numberPicker = dialogBodyView.findViewById<NumberPicker>(R.id.numberPicker)
    val numberPickerMin = dialogBodyView.findViewById<NumberPicker>(R.id.numberPickerMin)
    numberPicker.minValue = minNumber
    numberPicker.maxValue = maxNumber
    numberPickerMin.minValue = minNumberMin
    numberPickerMin.maxValue = maxNumberMin
    // The start values are set after the ranges, so they are checked against the new bounds.
    numberPicker.value = selectedValue
    numberPickerMin.value = selectedValueMin
    numberPicker.setFormatter(formatter)
    numberPickerMin.setFormatter(formatterMin)

    // These track the pickers through the change listeners below; they start at the given selected
    // values, so pressing Continue without scrolling reports those.
    var value: Int = selectedValue
    var valueMin : Int = selectedValueMin

    // Clear the input filters of the pickers' editable children
    var i = numberPicker.minValue
    // Walks child indices 0 to maxValue - minValue (i minus minValue) and clears the input filters
    // of any child that is an EditText; getChildAt gives null past the last child, so missing
    // children are skipped. Example: a range of 0..23 checks indices 0 to 23.
    while (i <= numberPicker.maxValue) {
        val child: View? = numberPicker.getChildAt(i - numberPicker.minValue)
        if (child != null && child is EditText) {
            child.filters = emptyArray<InputFilter>()
        }
        i++
    }
    i = numberPickerMin.minValue
    while (i <= numberPickerMin.maxValue) {
        val child: View? = numberPickerMin.getChildAt(i - numberPickerMin.minValue)
        if (child != null && child is EditText) {
            child.filters = emptyArray<InputFilter>()
        }
        i++
    }
    numberPicker.setOnValueChangedListener { picker: NumberPicker, oldVal: Int, newVal: Int ->
        value = picker.value
        Log.d("FLOW_NP_", "value: $value")
    }
    numberPickerMin.setOnValueChangedListener { picker: NumberPicker, oldVal: Int, newVal: Int ->
        valueMin = picker.value
        Log.d("FLOW_NP_", "valueMin: $valueMin")
    }


    btnContinue.setText(dialog_continue)

    dialogTitle.text = appComaptActivity.getString(dialog_title)
    dialogTitleIcon.setImageResource(icon)
    dialog.setCustomTitle(dialogTitleView)

    btnContinue.setOnClickListener {
        dialog.dismiss()
        dialog.cancel()
        // No zero padding is added: value 2 and valueMin 5 are sent as "2:5". The dialog is
        // dismissed before the listener runs.
        onValueEnterListener.onValueEntered(value.toString()+":"+valueMin, popupableModel, index)
    }

    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.setView(dialogBodyView)
    dialog.show()
    return dialog
}

/**
 * Opens a TimePicker dialog, reports the chosen time as "hour:minute" through onValueEnterListener
 * and returns the dialog.
 */
fun openTimePickerDialog(
    minNumber: Int, maxNumber: Int, selectedHrValue : Long, selectedMinValue : Long,
    popupableModel: Popupable,  index : Int = -1,
    appComaptActivity: AppCompatActivity, layoutInflater: LayoutInflater,
    dialog_title: Int, dialog_continue: Int, icon: Int,
    formatter : NumberPicker.Formatter = NumberPicker.Formatter{  value: Int -> value.toString()},
    onValueEnterListener: OnValueEnterListener
): AlertDialog {

    val builder = AlertDialog.Builder(appComaptActivity)
    val dialog: AlertDialog = builder.create()
    val dialogTitleView = layoutInflater.inflate(R.layout.helper_popup_dialog_title, null)
    val dialogBodyView = layoutInflater.inflate(R.layout.helper_popup_number_picker_with_second_dialog_body, null)
    val dialogTitle = dialogTitleView.findViewById<View>(R.id.dialog_title) as TextView
    val dialogTitleIcon = dialogTitleView.findViewById<View>(R.id.icon_title) as ImageView
    val btnContinue = dialogBodyView.findViewById<Button>(R.id.btn_continue)
    val timePicker = dialogBodyView.findViewById<TimePicker>(R.id.numberPicker)

    // Starts as "0". Below API 23 it is only replaced when the user changes the time, so an
    // untouched picker reports "0".
    var value: String = "0"
    timePicker.setOnTimeChangedListener(object: TimePicker.OnTimeChangedListener {
        override fun onTimeChanged(view: TimePicker, hourOfDay: Int, minute: Int) {
            value = "$hourOfDay:$minute"
        }
    })


    btnContinue.setText(dialog_continue)

    dialogTitle.text = appComaptActivity.getString(dialog_title)
    dialogTitleIcon.setImageResource(icon)
    dialog.setCustomTitle(dialogTitleView)

    btnContinue.setOnClickListener {
        dialog.dismiss()
        dialog.cancel()
        // From API 23 the hour and minute are read straight from the picker at click time,
        // overriding the listener's value. The hour is 0 to 23 and nothing is padded, so 9:05
        // becomes "9:5".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            value = timePicker.hour.toString()+":"+timePicker.minute.toString()
        }
        onValueEnterListener.onValueEntered(value, popupableModel, index)
    }

    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.setView(dialogBodyView)
    dialog.show()
    return dialog
}

/**
 * Shows the pro subscription prompt in a plain Dialog stored in the shared alertDialog; does
 * nothing if a shared dialog is already showing.
 */
fun openSubscribeProDialog(context: Context,  onConfirmDialogClickListener: OnConfirmDialogClickListener) {
    if (alertDialog?.isShowing == true) {
        return
    }
    alertDialog = Dialog(context)
    // The dialog is not cancelable, so back presses and outside taps don't close it; only the
    // subscribe button (yes, 1) or the close icon (no, 0) does.
    alertDialog!!.setCancelable(false)
    val view = LayoutInflater.from(context).inflate(R.layout.dialog_subscription_pro, null)
    val txtMessage = view.findViewById<View>(R.id.txt_msg) as TextView
    val subscribe = view.findViewById<Button>(R.id.btn_subscribe)
    val cancel = view.findViewById<ImageView>(R.id.btn_cancel)
    // Constants.SUBSCRIBE_MSG is parsed as HTML, so its markup is rendered as styled text.
    txtMessage.text = Html.fromHtml(Constants.SUBSCRIBE_MSG)

    subscribe.setOnClickListener {
        alertDialog!!.dismiss()
        alertDialog!!.cancel()
        onConfirmDialogClickListener.onDialogButtonClicked(PopupHelper.DIALOG_ACTION_YES)
    }

    cancel.setOnClickListener {
        alertDialog!!.dismiss()
        alertDialog!!.cancel()
        onConfirmDialogClickListener.onDialogButtonClicked(PopupHelper.DIALOG_ACTION_NO)
    }
    alertDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    alertDialog!!.setContentView(view)
    alertDialog!!.show()

}

/**
 * Reuses the pro subscription layout with fixed title, message and button texts, and has the same
 * shared-dialog guard and yes/no reporting as openSubscribeProDialog.
 */
fun openSubscribeToNewsLetter(context: Context,  onConfirmDialogClickListener: OnConfirmDialogClickListener) {
    if (alertDialog?.isShowing == true) {
        return
    }
    alertDialog = Dialog(context)
    alertDialog!!.setCancelable(false)
    val view = LayoutInflater.from(context).inflate(R.layout.dialog_subscription_pro, null)
    val txtMessage = view.findViewById<View>(R.id.txt_msg) as TextView
    val title = view.findViewById<View>(R.id.dialog_title) as TextView
    title.text = "Newsletter Subscription"
    val subscribe = view.findViewById<Button>(R.id.btn_subscribe)
    val cancel = view.findViewById<ImageView>(R.id.btn_cancel)
    txtMessage.text = "Do you want to subscribe to weekly newsletter?. "
    subscribe.text = "Subscribe"

    subscribe.setOnClickListener {
        alertDialog!!.dismiss()
        alertDialog!!.cancel()
        onConfirmDialogClickListener.onDialogButtonClicked(PopupHelper.DIALOG_ACTION_YES)
    }

    cancel.setOnClickListener {
        alertDialog!!.dismiss()
        alertDialog!!.cancel()
        onConfirmDialogClickListener.onDialogButtonClicked(PopupHelper.DIALOG_ACTION_NO)
    }
    alertDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    alertDialog!!.setContentView(view)
    alertDialog!!.show()

}

/**
 * Works like openSubscribeProDialog but uses its own layout and takes its HTML message from
 * Constants.SUBSCRIBE_MSG_FIRST.
 */
fun openSubscribeProForFirstDialog(context: Context, onConfirmDialogClickListener: OnConfirmDialogClickListener) {
    if (alertDialog?.isShowing == true) {
        return
    }
    alertDialog = Dialog(context)
    alertDialog!!.setCancelable(false)
    val view = LayoutInflater.from(context).inflate(R.layout.dialog_subscription_pro_first_time, null)
    val subscribe = view.findViewById<Button>(R.id.btn_subscribe)
    val cancel = view.findViewById<ImageView>(R.id.btn_cancel)
    val text = view.findViewById<View>(R.id.txt_msg) as TextView
    text.setText(Html.fromHtml(Constants.SUBSCRIBE_MSG_FIRST))

    subscribe.setOnClickListener {
        alertDialog!!.dismiss()
        alertDialog!!.cancel()
        onConfirmDialogClickListener.onDialogButtonClicked(PopupHelper.DIALOG_ACTION_YES)
    }

    cancel.setOnClickListener {
        alertDialog!!.dismiss()
        alertDialog!!.cancel()
        onConfirmDialogClickListener.onDialogButtonClicked(PopupHelper.DIALOG_ACTION_NO)
    }


    alertDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


    alertDialog!!.setContentView(view)
    alertDialog!!.show()
}
