/*
 * Opens the subscribe dialog and wraps itself in SubscribeDialogClickListener so the answer can
 * reach the activity.
 */
package co.torrivik.screentime

import android.view.View
import co.torrivik.screentime.helpers.openSubscribeProForFirstDialog

class SubscribeClickListener(val activity:MainActivity):View.OnClickListener {
    override fun onClick(view: View?) {
        openSubscribeProForFirstDialog(activity,SubscribeDialogClickListener(this))
    }
}
