package co.torrivik.screentime

import android.view.View
import co.torrivik.screentime.helpers.getAlertDialog

object PurchaseDialogCloseListener: View.OnClickListener {
    override fun onClick(view: View?) {
        // If getAlertDialog returns null, this throws NullPointerException.
        getAlertDialog()!!.dismiss()
    }
}
