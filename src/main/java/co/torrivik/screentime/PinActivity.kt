/*
 * Asks the user for a PIN and, depending on a behaviour code passed in the launching intent,
 * checks it against the PIN saved in App.app.memory, records a new one after two matching entries,
 * or sends it to the server in the forgot-PIN flow. onCreate reads the code and the package-name
 * extra, sets the title and prompt, and routes every Pinview entry to proccessEnteredPin, which
 * branches on the code. A correct PIN opens the target screen and closes this one; a wrong one
 * clears the field and shows an error dialog or the incorrect label. The forgot-PIN path
 * relaunches this same activity twice: sendPinApi leads to FORGET mode, callVerifyApi leads to SET
 * mode, and the SET branch saves the new PIN.
 */
package co.torrivik.screentime

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.Constants
import co.torrivik.screentime.helpers.OnConfirmDialogClickListener
import co.torrivik.screentime.helpers.Pinview
import co.torrivik.screentime.helpers.PopupHelper
import co.torrivik.screentime.helpers.PublicMethod
import co.torrivik.screentime.helpers.getAppName
import co.torrivik.screentime.helpers.hideKeyboard
import co.torrivik.screentime.helpers.openAlertDialog
import co.torrivik.screentime.models.AppModel
import co.torrivik.screentime.models.LoginResponse
import co.torrivik.screentime.rest.ApiClient
import kotlinx.android.synthetic.main.activity_pin.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PinActivity : MyBaseActivity() {

    /**
     * Holds the first of the two entries needed in SET and RESET modes; null means the next entry
     * is treated as the first one.
     */
    var firstPinEntry: String? = null
    /**
     * Starts at 0, which matches none of the behaviour constants, so with no extra none of the
     * title or entry branches run.
     */
    var pinBehavior = 0
    /**
     * Package of the app being gated in ENTER_PIN mode; it feeds the toolbar title and is handed
     * to TempAllowedActivity on success.
     */
    var forbidenPackageName = ""

    /**
     * Intent extra keys and the behaviour codes callers put under PIN_BEHAVOUR; the codes are only
     * compared with ==, so each value must stay distinct.
     */
    companion object {
        /**
         * Key under which the PIN string is saved and read back; an empty string is written to it
         * whenever the old PIN is dropped before a new one is set.
         */
        val PIN_MEMORY_KEY = "pin_memory_key"
        val PIN_BEHAVOUR = "pin_behavior"
        val PIN_BEHAVIOUR_SET_PIN = 1
        val PIN_BEHAVIOUR_RESET_PIN = 2
        val PIN_BEHAVIOUR_OLD_PIN = 11
        val PIN_BEHAVIOUR_ENTER_PIN = 3
        val PIN_BEHAVIOUR_EVERY_TIME_ENTER_PIN = 8
        val PIN_BEHAVIOUR_FORGET_PIN = 7
        val PIN_BEHAVIOUR_EDIT_PROFILE = 9
        val PIN_BEHAVIOUR_APP_LIMITS = 4
        val PIN_BEHAVIOUR_ALWAYS_ALLOWED = 5
        val PIN_BEHAVIOUR_DOWNTIME = 6
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin)
        pinview.requestFocus()
        // Both extras are required, which is why every relaunch of this activity below also puts
        // APP_PACKAGE_NAME, even when it carries only this app's own package name.
        if (intent.hasExtra(PIN_BEHAVOUR) && intent.hasExtra(AppModel.APP_PACKAGE_NAME)) {
            pinBehavior = intent.getIntExtra(PIN_BEHAVOUR, 0)
            forbidenPackageName = intent.getStringExtra(AppModel.APP_PACKAGE_NAME) ?: ""
        } else {
            // finish() only schedules closing, so the rest of onCreate still runs with pinBehavior
            // left at 0.
            finish()
        }
        // The forgot-PIN link is hidden in FORGET mode, which is already part of that flow, and in
        // SET mode, where no PIN exists yet to recover.
        txt_forget.visibility = if (pinBehavior == PIN_BEHAVIOUR_FORGET_PIN || PIN_BEHAVIOUR_SET_PIN == pinBehavior) View.GONE else View.VISIBLE
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startAnimation(v)
                this@PinActivity.onBackPressed()
            }
        })
        // Picks the toolbar title and prompt for the current mode; ENTER_PIN shows the gated app's
        // name instead of a fixed string, and an unknown code keeps the layout's defaults.
        if (pinBehavior == PIN_BEHAVIOUR_ENTER_PIN) {
            toolbarTitle.text = getAppName(forbidenPackageName, baseContext)
            tvPinDescription.text = getString(R.string.act_pin_enter_pin)
        } else if (pinBehavior == PIN_BEHAVIOUR_EVERY_TIME_ENTER_PIN) {
            toolbarTitle.text = getString(R.string.app_name)
            tvPinDescription.text = getString(R.string.act_pin_enter_pin_app)
        } else if (pinBehavior == PIN_BEHAVIOUR_OLD_PIN) {
            toolbarTitle.text = getString(R.string.act_pin_reset_pin)
            tvPinDescription.text = getString(R.string.act_pin_reset_pin_detail_old)
        } else if (pinBehavior == PIN_BEHAVIOUR_FORGET_PIN) {
            toolbarTitle.text = getString(R.string.act_pin_enter_pin)
            tvPinDescription.text = getString(R.string.act_pin_enter_pin_forget)
        } else if (pinBehavior == PIN_BEHAVIOUR_RESET_PIN) {
            toolbarTitle.text = getString(R.string.act_pin_enter_pin)
            tvPinDescription.text = getString(R.string.act_pin_reset_pin_detail)
        } else if (pinBehavior == PIN_BEHAVIOUR_SET_PIN) {
            toolbarTitle.text = getString(R.string.act_pin_set_pin)
            tvPinDescription.text = getString(R.string.act_pin_set_pin_detail)
        } else if (pinBehavior == PIN_BEHAVIOUR_ALWAYS_ALLOWED) {
            toolbarTitle.text = getString(R.string.sec_nav_always_allowed)
            tvPinDescription.text = getString(R.string.act_pin_always_allowed)
        } else if (pinBehavior == PIN_BEHAVIOUR_EDIT_PROFILE) {
            toolbarTitle.text = getString(R.string.profile_settings)
            tvPinDescription.text = getString(R.string.act_pin_edit_profile)
        } else if (pinBehavior == PIN_BEHAVIOUR_APP_LIMITS) {
            toolbarTitle.text = getString(R.string.sec_nav_app_limits)
            tvPinDescription.text = getString(R.string.act_pin_app_limits)
        } else if (pinBehavior == PIN_BEHAVIOUR_DOWNTIME) {
            toolbarTitle.text = getString(R.string.sec_nav_downtime)
            tvPinDescription.text = getString(R.string.act_pin_downtime)
        }
        pinview.setPinViewEventListener(object : Pinview.PinViewEventListener {
            override fun onDataEntered(pinview: Pinview, fromUser: Boolean) {
                // Hides any mismatch label left from a previous SET or RESET attempt before the
                // new value is handled.
                txt_incorrect.visibility = View.INVISIBLE
                proccessEnteredPin(pinview.getValue(), pinBehavior, forbidenPackageName)
            }
        })
        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startAnimation(v)
                // In ENTER_PIN mode cancelling calls finishAffinity, which also closes the
                // activities below this one in the task that share its affinity, not just this
                // screen.
                if (pinBehavior == PIN_BEHAVIOUR_ENTER_PIN){
                    finishAffinity()
                } else {
                    finish()
                }
            }
        })
        txt_forget.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The event is logged before the connectivity check, so it is recorded even when
                // no request is sent.
                PublicMethod.logSimpleEvent(Constants.forgot_PIN_send)
                if (PublicMethod.isConnected(this@PinActivity)) sendPinApi() else PublicMethod.showNetworkToast(
                    this@PinActivity
                )
            }
        })
        Log.e(">>>>pin", (if (App.app.memory.getString(PIN_MEMORY_KEY).isNullOrEmpty()) "empty" else "set") + "....")
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Dispatches one complete entry by mode; only the ENTER_PIN branch uses
     * forbidenAppPackageName, and a code outside the listed constants does nothing.
     */
    fun proccessEnteredPin(value: String, pinBehavour: Int, forbidenAppPackageName: String = "") {
        if (pinBehavour == PIN_BEHAVIOUR_FORGET_PIN) {
            PublicMethod.logSimpleEvent(Constants.forgot_PIN_verify)
            // In FORGET mode the entered value is not compared locally; it goes to the server as
            // the code that proves the reset request.
            callVerifyApi(value)
        } else if (pinBehavour == PIN_BEHAVIOUR_OLD_PIN) {
            // Correct old PIN: the stored PIN is cleared first, then a RESET-mode instance is
            // started to take the new one.
            if (App.app.memory.getString(PIN_MEMORY_KEY) == value) {
                App.app.memory.saveString(PIN_MEMORY_KEY, "")
                val intent = Intent(this, PinActivity::class.java)
                intent.putExtra(AppModel.APP_PACKAGE_NAME, packageName)
                intent.putExtra(PIN_BEHAVOUR, PIN_BEHAVIOUR_RESET_PIN)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            } else {
                // The wrong-PIN branches here only clear the field and show a dialog whose buttons
                // do nothing, so the user just tries again.
                pinview.clearValue()
                val error = getString(R.string.act_pin_activity_password_incorrect)
                openAlertDialog(this, R.string.error, error, R.string.act_forbiden_app_ok, object : OnConfirmDialogClickListener {
                    override fun onDialogButtonClicked(action: Int) {
                        if (action == PopupHelper.DIALOG_ACTION_YES) {
                        } else if (action == PopupHelper.DIALOG_ACTION_NO) {
                        }
                    }
                })
            }
        } else if (pinBehavour == PIN_BEHAVIOUR_ENTER_PIN) {
            // equals on the nullable stored string gives false when nothing is saved, so an unset
            // PIN never matches.
            if (App.app.memory.getString(PIN_MEMORY_KEY)
                    .equals(value)
            ) {
                val message =
                    getString(R.string.act_pin_activity_app_temporally_allowed)
                openAlertDialog(this, R.string.success, message, R.string.act_forbiden_app_ok, object : OnConfirmDialogClickListener {
                    override fun onDialogButtonClicked(action: Int) {
                        if (action == PopupHelper.DIALOG_ACTION_YES) {
                            // The forbidden app is let through only after the user confirms the
                            // success dialog; dismissing it another way leaves this screen open.
                            startTempAllowedActivity(forbidenAppPackageName)
                            finish()
                        } else if (action == PopupHelper.DIALOG_ACTION_NO) {
                        }
                    }
                })
            } else {
                pinview.clearValue()
                val error = getString(R.string.act_pin_activity_password_incorrect)
                openAlertDialog(this, R.string.error, error, R.string.act_forbiden_app_ok, object : OnConfirmDialogClickListener {
                    override fun onDialogButtonClicked(action: Int) {
                        if (action == PopupHelper.DIALOG_ACTION_YES) {
                        } else if (action == PopupHelper.DIALOG_ACTION_NO) {
                        }
                    }
                })
            }
        } else if (pinBehavour == PIN_BEHAVIOUR_RESET_PIN) {
            // The first entry is kept in firstPinEntry; the second one has to match it, else both
            // are entered again
            if (firstPinEntry == null) {
                // First entry: keep it, clear the field and change the prompt to ask for the same
                // PIN again.
                firstPinEntry = value
                pinview.clearValue()
                tvPinDescription.text = getString(R.string.act_pin_activity_reenter_pin_reset)
            } else if (firstPinEntry.equals(value)) {
                // The new PIN is written only once the second entry matches the first.
                App.application.memory.saveString(PIN_MEMORY_KEY, value)
                val message =
                    getString(R.string.act_pin_activity_pin_reset_successfully)
                openAlertDialog(this, R.string.success, message, R.string.act_forbiden_app_ok, object : OnConfirmDialogClickListener {
                    override fun onDialogButtonClicked(action: Int) {
                        if (action == PopupHelper.DIALOG_ACTION_YES) {
                            finish()
                        } else if (action == PopupHelper.DIALOG_ACTION_NO) {
                        }
                    }
                })
                // Logged right after the dialog is shown, without waiting for the button press.
                PublicMethod.logSimpleEvent(Constants.reset_PIN)
            } else {
                pinview.clearValue()
                txt_incorrect.visibility = View.VISIBLE
                // On a mismatch both entries must be typed again: with "1234" then "1243",
                // firstPinEntry goes back to null and the next value counts as a new first entry.
                firstPinEntry = null
            }
        } else if (pinBehavour == PIN_BEHAVIOUR_SET_PIN) {
            if (firstPinEntry == null) {
                firstPinEntry = value
                pinview.clearValue()
                tvPinDescription.text = getString(R.string.act_pin_activity_reenter_pin)
            } else {
                if (firstPinEntry.equals(value)) {
                    // As in RESET mode, the PIN is saved only after two equal entries; on success
                    // the user is sent to MainActivity with isRegistered set to true.
                    App.application.memory.saveString(PIN_MEMORY_KEY, value)
                    val message = getString(R.string.act_pin_activity_pin_setuped_successfully)
                    openAlertDialog(this, R.string.success, message, R.string.act_forbiden_app_ok, object : OnConfirmDialogClickListener {
                        override fun onDialogButtonClicked(action: Int) {
                            if (action == PopupHelper.DIALOG_ACTION_YES) {
                                startActivity(Intent(this@PinActivity, MainActivity::class.java).putExtra("isRegistered", true).setFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP))
                                finish()
                            } else if (action == PopupHelper.DIALOG_ACTION_NO) {
                            }
                        }
                    })
                    PublicMethod.logSimpleEvent(Constants.set_PIN_successful)
                } else {
                    pinview.clearValue()
                    txt_incorrect.visibility = View.VISIBLE
                }
                // Cleared after every second entry, match or not, so a failed pair also restarts
                // from a new first entry.
                firstPinEntry = null
            }
        } else if (pinBehavour == PIN_BEHAVIOUR_ALWAYS_ALLOWED || pinBehavour == PIN_BEHAVIOUR_DOWNTIME || pinBehavour == PIN_BEHAVIOUR_APP_LIMITS ||
                pinBehavour == PIN_BEHAVIOUR_EVERY_TIME_ENTER_PIN || pinBehavour == PIN_BEHAVIOUR_EDIT_PROFILE) {
            // These five modes share one check: a match opens the matching screen and closes this
            // one with no dialog.
            if (App.app.memory.getString(PIN_MEMORY_KEY).equals(value)) {
                startAppropriateNavigationActivity(pinBehavour)
                finish()
            }else{
                pinview.clearValue()
                val error = getString(R.string.act_pin_activity_password_incorrect)
                openAlertDialog(this, R.string.error, error, R.string.act_forbiden_app_ok, object : OnConfirmDialogClickListener {
                    override fun onDialogButtonClicked(action: Int) {
                        if (action == PopupHelper.DIALOG_ACTION_YES) {

                        } else if (action == PopupHelper.DIALOG_ACTION_NO) {
                        }
                    }
                })
            }
        }
    }

    /**
     * Sends the stored user id and the entered code to resetPin; on code 1 the saved PIN is
     * emptied and a SET-mode instance is opened so a new PIN can be chosen.
     */
    private fun callVerifyApi(value: String) {
        PublicMethod.ShowProgressDialog(this)
        ApiClient.getSbAppInterface().resetPin(App.app.memory.getString(App.USER_ID), value)
            .enqueue(object : Callback<LoginResponse?> {
                override fun onResponse(
                    call: Call<LoginResponse?>,
                    response: Response<LoginResponse?>
                ) {
                    // The progress dialog is dismissed first in every callback path, success or
                    // failure.
                    PublicMethod.DismissProgress()
                    if (response.isSuccessful && response.body() != null) {
                        if (response.body()!!.code != null && response.body()!!.code == 1) {
                            App.app.memory.saveString(PIN_MEMORY_KEY, "")
                            val intent = Intent(this@PinActivity, PinActivity::class.java)
                            intent.putExtra(AppModel.APP_PACKAGE_NAME, packageName)
                            intent.putExtra(PIN_BEHAVOUR, PIN_BEHAVIOUR_SET_PIN)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            startActivity(intent)
                            finish()
                        } else {
                            // A null message is not a String, so it falls back to the generic
                            // error instead of showing "null" in a toast.
                            if (response.body()!!.message !is String) {
                                PublicMethod.showErrorMsg(this@PinActivity)
                            } else {
                                PublicMethod.showToastOnly(
                                    this@PinActivity,
                                    response.body()!!.message.toString(),
                                    R.string.error
                                )
                            }
                        }
                    } else PublicMethod.showErrorMsg(this@PinActivity)
                }

                // Covers network errors and responses that could not be parsed into LoginResponse.
                override fun onFailure(call: Call<LoginResponse?>, t: Throwable) {
                    PublicMethod.DismissProgress()
                    PublicMethod.showErrorMsg(this@PinActivity)
                }
            })
    }

    /**
     * Maps a verified mode to its screen; only the EVERY_TIME mode clears back to MainActivity,
     * and any other code starts nothing even though the caller still finishes.
     */
    fun startAppropriateNavigationActivity(pinBehaviour: Int) {
        if (pinBehaviour == PIN_BEHAVIOUR_APP_LIMITS) {
            startActivity(Intent(this, AppLimitsActivity::class.java))
        } else if (pinBehaviour == PIN_BEHAVIOUR_EVERY_TIME_ENTER_PIN) {
            startActivity(Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        } else if (pinBehaviour == PIN_BEHAVIOUR_EDIT_PROFILE) {
            startActivity(Intent(this, EditProfile::class.java))
        } else if (pinBehaviour == PIN_BEHAVIOUR_DOWNTIME) {
            startActivity(Intent(this, DowntimeActivity::class.java))
        } else if (pinBehaviour == PIN_BEHAVIOUR_ALWAYS_ALLOWED) {
            startActivity(Intent(this, AlwaysAllowedActivity::class.java))
        }
    }

    /**
     * The parameter shadows the activity's own packageName, so the extra carries the gated app's
     * package, not this app's.
     */
    fun startTempAllowedActivity(packageName: String) {
        val intent = Intent(this, TempAllowedActivity::class.java)
        intent.putExtra(AppModel.APP_PACKAGE_NAME, packageName)
        startActivity(intent)
    }

    override fun onPause() {
        super.onPause()
        // Keyboard and focus are dropped on every pause, but focus is requested only in onCreate,
        // not again in onResume.
        hideKeyboard(this)
        pinview.clearFocus()
    }

    /**
     * Asks the server to send a forgot-PIN code to the stored email; on code 1 a success dialog
     * appears, and confirming it reopens this activity in FORGET mode, where the next entry goes
     * to callVerifyApi.
     */
    private fun sendPinApi() {
        PublicMethod.ShowProgressDialog(this)
        ApiClient.getSbAppInterface().forgetPin(App.app.memory.getString(App.USER_EMAIL))
            .enqueue(object : Callback<LoginResponse?> {
                override fun onResponse(
                    call: Call<LoginResponse?>,
                    response: Response<LoginResponse?>
                ) {
                    PublicMethod.DismissProgress()
                    if (response.isSuccessful && response.body() != null) {
                        if (response.body()!!.code != null && response.body()!!.code == 1) {
                            var message =
                                this@PinActivity.getString(R.string.act_pin_activity_password_send_email)
                            openAlertDialog(this@PinActivity, R.string.success, message, R.string.act_forbiden_app_ok, object : OnConfirmDialogClickListener {
                                override fun onDialogButtonClicked(action: Int) {
                                    if (action == PopupHelper.DIALOG_ACTION_YES) {
                                        val intent = Intent(this@PinActivity, PinActivity::class.java)
                                        intent.putExtra(
                                            AppModel.APP_PACKAGE_NAME,
                                            this@PinActivity.packageName
                                        )
                                        intent.putExtra(PIN_BEHAVOUR, PIN_BEHAVIOUR_FORGET_PIN)
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        this@PinActivity.startActivity(intent)
                                        this@PinActivity.finish()
                                    } else if (action == PopupHelper.DIALOG_ACTION_NO) {
                                    }
                                }
                            })
                        } else {
                            // Same message handling as in callVerifyApi: a String message is shown
                            // as a toast and anything else gets the generic error.
                            if (response.body()!!.message !is String) {
                                PublicMethod.showErrorMsg(this@PinActivity)
                            } else {
                                PublicMethod.showToastOnly(
                                    this@PinActivity, response.body()!!.message
                                        .toString(), R.string.error
                                )
                            }
                        }
                    } else PublicMethod.showErrorMsg(this@PinActivity)
                }

                override fun onFailure(call: Call<LoginResponse?>, t: Throwable) {
                    PublicMethod.DismissProgress()
                    PublicMethod.showErrorMsg(this@PinActivity)
                }
            })
    }
}
