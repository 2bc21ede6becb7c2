package co.torrivik.screentime

import android.content.Intent
import android.view.Gravity
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.Constants
import co.torrivik.screentime.helpers.OnConfirmDialogClickListener
import co.torrivik.screentime.helpers.PopupHelper
import co.torrivik.screentime.helpers.PublicMethod
import com.rupins.drawercardbehaviour.CardDrawerLayout

 class LogoutDialogClickListener(private  val _class:LogoutClickListener):OnConfirmDialogClickListener {
    override fun onDialogButtonClicked(action: Int) {
        // Confirming clears all stored data except the first-run flag. It then logs the logout
        // event, opens sign-in with CLEAR_TOP and finishes the current activity.
        if ( action == PopupHelper.DIALOG_ACTION_YES) {
            // Keep the first-run flag across the memory wipe
            val isFirdtimeOpenApp = App.application.memory.getBoolean(App.FIRST_TIME);
            App.application.memory.clearMemory();
            App.application.memory.saveBoolean(App.FIRST_TIME,isFirdtimeOpenApp)
            PublicMethod.logSimpleEvent(Constants.logout);
            _class.activity.startActivity(Intent(_class.activity, SignIn::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            _class.activity.finish()
        } else if (action ==PopupHelper.DIALOG_ACTION_NO) {
            if ( _class.activity.findViewById<CardDrawerLayout>(R.id.drawer).isDrawerVisible(Gravity.START)) {
                _class.activity.findViewById<CardDrawerLayout>(R.id.drawer).closeDrawer(Gravity.START);
            }
        }
    }
}
