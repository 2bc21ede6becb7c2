/*
 * Maps the subscribe dialog answer to an action. Yes starts the purchase dialog on the activity,
 * and No stores IS_SUBCRIBED as false. Any other action is ignored.
 */
package co.torrivik.screentime

import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.OnConfirmDialogClickListener
import co.torrivik.screentime.helpers.PopupHelper

class SubscribeDialogClickListener(private val _class:SubscribeClickListener):OnConfirmDialogClickListener {
    override fun onDialogButtonClicked(action: Int) {
        when (action) {
            PopupHelper.DIALOG_ACTION_YES -> {
               _class.activity.callStartPurchaseDialog()
            }
            PopupHelper.DIALOG_ACTION_NO -> {
                App.application.memory.saveBoolean(App.IS_SUBCRIBED, false)
            }
        }
    }
}
