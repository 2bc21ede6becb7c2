/*
 * Keeps one spinner ProgressDialog in a companion object. showProgressDialog builds and shows a
 * new one with a resource message, and hideProgressDialog dismisses it and clears the reference.
 * On a finishing activity the dialog is stored but not shown.
 */
package co.torrivik.screentime.helpers

import android.app.Activity
import android.app.ProgressDialog

class ProgressDialogHelper {

		companion object {

				private var progressDialog: ProgressDialog? = null

				fun showProgressDialog(activity: Activity, message_res : Int, cancelable: Boolean) {

						progressDialog = ProgressDialog(activity);
						progressDialog!!.setMessage(activity.getString(message_res));
						progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
						progressDialog!!.setCancelable(cancelable)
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
