package co.torrivik.screentime.helpers

import android.app.Activity
import android.app.ProgressDialog

class PopupHelper {

    companion object {

        val DIALOG_ACTION_NO = 0
        val DIALOG_ACTION_YES = 1

        private var progressDialog: ProgressDialog? = null

        /**
         * Only one progress dialog is held at a time, and any earlier one is dismissed first. If
         * both message_res and messageString are given, messageString wins because it is set last.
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
            // The dialog is stored even when it is not shown, so hideProgressDialog still clears
            // it.
            if (!activity.isFinishing)
                progressDialog!!.show()
        }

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
