package co.torrivik.screentime

import android.view.View
import co.torrivik.screentime.helpers.alertDialog

object PurchaseDialogCloseListener: View.OnClickListener {
    override fun onClick(view: View?) {
        // If alertDialog is null, this throws NullPointerException.
        alertDialog!!.dismiss()
    }
}
