/*
 * Opens the logout confirmation dialog and stores the returned dialog on the activity. It passes
 * itself on so the dialog's answer can reach the activity.
 */
package co.torrivik.screentime

import android.view.View
import co.torrivik.screentime.helpers.openConfirmDialog

 class LogoutClickListener(val  activity:MainActivity): View.OnClickListener {
    override fun onClick(view: View?) {
         activity.confirmAlertDialog = (openConfirmDialog(-1,activity,
             activity.layoutInflater,
             R.string.act_main_popup_confirm_logout_title, R.string.act_main_popup_logout_text, R.string.act_main_popup_logut_yes, R.string.act_main_popup_usage_access_popup_no, -1,
          LogoutDialogClickListener(this)))
    }
}
