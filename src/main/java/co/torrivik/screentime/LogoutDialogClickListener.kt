/*
 * Handles the logout dialog answer. Yes wipes stored memory while keeping the first-run flag, logs
 * the logout event, opens SignIn and finishes the main activity. No closes the drawer only if it
 * is showing. Any other action does nothing.
 */
package co.torrivik.screentime

import android.content.Intent
import android.view.Gravity
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.Constants
import co.torrivik.screentime.helpers.OnConfirmDialogClickListener
import co.torrivik.screentime.helpers.PopupHelper
import co.torrivik.screentime.helpers.PublicMethod
import com.rupins.drawercardbehaviour.CardDrawerLayout

 class LogoutDialogClickListener(private  val logoutClickListener:LogoutClickListener):OnConfirmDialogClickListener {
    override fun onDialogButtonClicked(action: Int) {
        if ( action == PopupHelper.DIALOG_ACTION_YES) {
            // Keep the first-run flag across the memory wipe
            val isFirstTimeOpenApp = App.application.memory.getBoolean(App.FIRST_TIME);
            App.application.memory.clearMemory();
            App.application.memory.saveBoolean(App.FIRST_TIME,isFirstTimeOpenApp)
            PublicMethod.logSimpleEvent(Constants.logout);
            // The flag clears activities above an existing SignIn, and finish then removes the
            // main activity itself.
            logoutClickListener.activity.startActivity(Intent(logoutClickListener.activity, SignIn::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            logoutClickListener.activity.finish()
        } else if (action ==PopupHelper.DIALOG_ACTION_NO) {
            if ( logoutClickListener.activity.findViewById<CardDrawerLayout>(R.id.drawer).isDrawerVisible(Gravity.START)) {
                logoutClickListener.activity.findViewById<CardDrawerLayout>(R.id.drawer).closeDrawer(Gravity.START);
            }
        }
    }
}
