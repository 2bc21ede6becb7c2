/*
 * Lets the user pick a daily downtime window (start and end hour and minute), switch the feature
 * on or off, and save the window to App.application.memory. Each time picker writes into the
 * activity's hour and minute fields. btnSetDowntime then checks those fields and stores them as
 * four separate ints. onResume reloads the stored values and syncs the switch with the persisted
 * turn-off flag and the two system permissions. Every editing control works only while the switch
 * is checked; otherwise it shows a prompt to turn the switch on.
 */
package co.torrivik.screentime

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView

import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.DateHelper
import co.torrivik.screentime.helpers.OnConfirmDialogClickListener
import co.torrivik.screentime.helpers.OnValueEnterListener
import co.torrivik.screentime.helpers.PopupHelper
import co.torrivik.screentime.helpers.Popupable
import co.torrivik.screentime.helpers.openAlertDialog
import co.torrivik.screentime.helpers.openConfirmDialog
import co.torrivik.screentime.helpers.openTimePickerDialog
import co.torrivik.screentime.helpers.openUsageStatisticsSettings
import co.torrivik.screentime.models.AppModel
import co.torrivik.screentime.services.MyAccessibility

class DowntimeActivity : MyBaseActivity() {

    /**
     * Hours use -1 to mean "not chosen yet", and every check and restore compares against that
     * sentinel; minutes start at 0, so a freshly picked hour can be saved with minute 0.
     */
    var startHRTime = -1
    var endHHTime = -1
    var startMMTime = 0
    var endMMTime = 0

    /**
     * Raw "hour:minute" text as last received from a picker, or rebuilt from stored ints in
     * onResume.
     */
    var startTime = "0"
    var endTime = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downtime)
        val toolbarTitle = findViewById<TextView>(R.id.toolbarTitle)
        toolbarTitle.text = getString(R.string.sec_nav_downtime)


        // By the time the click listener runs, isChecked already holds the new state, so unchecked
        // means the user just turned downtime off.
        findViewById<Switch>(R.id.switch_btn).setOnClickListener {


            val isUsageAccess = co.torrivik.screentime.helpers.isUsageAccessEnabled(baseContext)
            val isAccess = isAccessibilitySettingsOn(baseContext)

            val switchBtn=findViewById<Switch>(R.id.switch_btn)

            if (!switchBtn.isChecked) {

            // Turning off only persists the flag and shows no dialog.
            setTurnOffStatus(true)
            }else {
                // The flag is cleared before toggleServices reads it, so toggleServices treats the
                // request as turning the feature on and checks which permissions are still
                // missing.
                setTurnOffStatus(false)
                toggleServices(isUsageAccess, isAccess)
            }
        }
        findViewById<TextView>(R.id.tvStart).setOnClickListener {
            if (findViewById<Switch>(R.id.switch_btn).isChecked) {
                it.startAnimation()

                // The start picker opens at the current wall-clock time, not at any saved start.
                val initialHour = DateHelper.getCurrentHourOfDay()
                val initialMinute = DateHelper.getCurrentMinuteOfHour()

                val model = AppModel()
                openTimePickerDialog(0, 24, initialHour.toLong(), initialMinute.toLong(), model, -1, this@DowntimeActivity, layoutInflater, R.string.act_app_downtime_start, R.string.act_app_limits_enter_duration_continue, R.drawable.app_limits, NumberPicker.Formatter { value -> "$value h" }, object : OnValueEnterListener {
                    override fun onValueEntered(data: String?, model: Popupable, type: Int) {
                        try {
                            // A null result is turned into an exception on purpose, so it ends in
                            // the same invalid-time popup as a malformed string.
                            data ?: throw NullPointerException()


                            // Expects "H:M" text, for example "7:30" gives hour 7 and minute 30; a
                            // string without a colon throws IndexOutOfBounds and a non-number
                            // throws NumberFormatException, both caught below.
                            val startHour = data.split(":")[0].toInt()
                            val startMin = data.split(":")[1].toInt()

                            Log.d("FLOW_", "DowntimeActivity -> onStartClicked _ $data , hour= ${startHour}")

                            startHRTime = startHour
                            startMMTime = startMin
                            startTime = data

                            setStartText(startHour, startMMTime)

                        } catch (e: Exception) {
                            showEnterValidTimeMessage(getString(R.string.act_app_limits_popup_enter_valid_hour))
                        }
                    }
                })


            }else{
                openSwitchPopUP()
            }
        }

        findViewById<TextView>(R.id.tvEnd).setOnClickListener {
            if (findViewById<Switch>(R.id.switch_btn).isChecked) {
                it.startAnimation()

                // The end picker opens one hour after the chosen start, for example start 9 opens
                // at 10; with no start (-1) it opens at 0, and start 23 gives 24, still within the
                // 0..24 range passed to the picker.
                val initialHour =  startHRTime + 1
                val initialMinute = startMMTime

                val model = AppModel()
                openTimePickerDialog(0, 24, initialHour.toLong(), initialMinute.toLong(), model, -1, this@DowntimeActivity, layoutInflater, R.string.act_app_downtime_end, R.string.act_app_limits_enter_duration_continue, R.drawable.app_limits, NumberPicker.Formatter { value -> "$value h" }, object : OnValueEnterListener {
                    override fun onValueEntered(data: String?, model: Popupable, type: Int) {

                        try {
                            data ?: throw NullPointerException()

                            // Same "H:M" parsing as the start picker; failures reach the catch and
                            // show the same message.
                            val endHour = data.split(":")[0].toInt()
                            val endMin = data.split(":")[1].toInt()

                            Log.d("FLOW_", "DowntimeActivity -> onStartClicked _ $data , hour= ${endHour}")

                            endHHTime = endHour
                            endMMTime = endMin
                            endTime = data

                            setEndText(endHHTime, endMin)

                        } catch (e: Exception) {
                            showEnterValidTimeMessage(getString(R.string.act_app_limits_popup_enter_valid_hour))
                        }
                    }
                })

            }else{
                openSwitchPopUP()
            }
        }


        findViewById<ImageView>(R.id.backButton).setOnClickListener { onBackPressed() }

        findViewById<TextView>(R.id.btnSetDowntime).setOnClickListener {
            Log.d("hello","pressed")
            if (findViewById<Switch>(R.id.switch_btn).isChecked) {
                it.startAnimation()

                // A PIN must exist before downtime can be saved; with an empty PIN nothing is
                // stored, and confirming the alert opens PinActivity in set-PIN mode.
                if (App.application.memory.getString(PinActivity.PIN_MEMORY_KEY).isEmpty()) {
                    openAlertDialog(this@DowntimeActivity, R.string.alert, getString(R.string.act_downtime_please_set_pin_first), R.string.act_forbiden_app_ok, object: OnConfirmDialogClickListener {
                        override fun onDialogButtonClicked(action: Int) {
                            when (action) {
                                PopupHelper.DIALOG_ACTION_YES -> startPinSetActivity()
                                PopupHelper.DIALOG_ACTION_NO -> {}
                            }
                        }
                    })

                    return@setOnClickListener
                }


                // Both hours must have been chosen; an end earlier than the start is not rejected
                // here.
                if (startHRTime > -1 && endHHTime > -1 && validateTime()) {

                    // Start hour, start minute, end hour and end minute go under four separate
                    // keys, which onResume reads back with -1 as the default.
                    App.application.memory.saveInt(App.DOWNTIME_START_MEMORY_KEY, startHRTime)
                    App.application.memory.saveInt(App.DOWNTIME_MM_START_MEMORY_KEY, startMMTime)
                    App.application.memory.saveInt(App.DOWNTIME_END_MEMORY_KEY, endHHTime)
                    App.application.memory.saveInt(App.DOWNTIME_MM_END_MEMORY_KEY, endMMTime)

                    openAlertDialog(this@DowntimeActivity, R.string.success, getString(R.string.act_downtime_downtime_setuped_successfully), R.string.act_forbiden_app_ok, object: OnConfirmDialogClickListener {
                        override fun onDialogButtonClicked(action: Int) {
                            when (action) {
                                PopupHelper.DIALOG_ACTION_YES -> {
                                    // The refresh flag is raised only once the user confirms the
                                    // success dialog, and then the screen closes.
                                    MyAccessibility.markFlagSoDataGetsRefreshedNow()
                                    onBackPressed()
                                }
                                PopupHelper.DIALOG_ACTION_NO -> {}
                            }
                        }
                    })


                } else {
                    // The message embeds both hours in 12-hour form so the user can see which one
                    // is unset.
                    showEnterValidTimeMessage(getString(R.string.act_downtime_time_please_enter_valid_time) + " startTime: ${DateHelper.get12HoursFormat(startHRTime)} ${DateHelper.getAmPmLabel(startHRTime)} , endTime: ${DateHelper.get12HoursFormat(endHHTime)} ${DateHelper.getAmPmLabel(endHHTime)}")
                }
            }else{
                openSwitchPopUP()
            }
        }

        findViewById<TextView>(R.id.btnNotNow).setOnClickListener {
            if (findViewById<Switch>(R.id.switch_btn).isChecked) {
                it.startAnimation() // animate
                // Leaves without saving; any picked but unsaved times are lost.
                onBackPressed()
            }else{
                openSwitchPopUP()
            }
        }
    }

    /**
     * Both dialog actions do nothing; the dialog only tells the user to enable the switch first.
     */
    private fun openSwitchPopUP() {
        openAlertDialog(this@DowntimeActivity, R.string.alert, getString(R.string.act_downtime_set_switch), R.string.act_forbiden_app_ok, object: OnConfirmDialogClickListener {
            override fun onDialogButtonClicked(action: Int) {
                when (action) {

                    PopupHelper.DIALOG_ACTION_YES -> {
                    }

                    PopupHelper.DIALOG_ACTION_NO -> {
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Restoring here overwrites any picked but unsaved values whenever the activity resumes,
        // for example after returning from a settings screen.
        startHRTime = App.application.memory.getInt(App.DOWNTIME_START_MEMORY_KEY, -1)
        endHHTime = App.application.memory.getInt(App.DOWNTIME_END_MEMORY_KEY, -1)

        // Minutes default to -1 when absent, but they are shown only when both hours are stored.
        startMMTime = App.application.memory.getInt(App.DOWNTIME_MM_START_MEMORY_KEY, -1)
        endMMTime = App.application.memory.getInt(App.DOWNTIME_MM_END_MEMORY_KEY, -1)

        if (startHRTime > -1 && endHHTime > -1) {
            // Rebuilt without zero padding, so 9 and 5 become "9:5".
            startTime = "${startHRTime}:${startMMTime}"
            endTime = "${endHHTime}:${endMMTime}"
            setStartText(startHRTime, startMMTime)
            setEndText(endHHTime, endMMTime)
        }


        val isUsageAccess = co.torrivik.screentime.helpers.isUsageAccessEnabled(baseContext)
        val isAccess = isAccessibilitySettingsOn(baseContext)


        // The switch shows on only if the user has not turned downtime off and both usage access
        // and the accessibility service are enabled; losing either permission turns it off
        // visually without changing the stored flag.
        if (!getTurnOffStatus() && isAccess && isUsageAccess) {
            findViewById<Switch>(R.id.switch_btn).setChecked(true)
        } else {
            findViewById<Switch>(R.id.switch_btn).setChecked(false)
        }
    }

    /**
     * Returns true when both hours are set; otherwise it shows the error popup itself and returns
     * false, so callers need not show their own message.
     */
    fun validateTime(): Boolean {
        if (startHRTime != -1 && endHHTime != -1) {
            return true
        } else {
            showEnterValidTimeMessage(getString(R.string.act_downtime_time_please_enter_valid_time) + "\nstartTime: ${DateHelper.get12HoursFormat(startHRTime)} ${DateHelper.getAmPmLabel(startHRTime)} , endTime: ${DateHelper.get12HoursFormat(endHHTime)} ${DateHelper.getAmPmLabel(endHHTime)}")
            return false
        }
    }

    /**
     * Shows an error dialog with one OK action; both results are ignored.
     */
    fun showEnterValidTimeMessage(errorMessage: String) {
        openAlertDialog(this@DowntimeActivity, R.string.error, errorMessage, R.string.act_forbiden_app_ok, object: OnConfirmDialogClickListener {
            override fun onDialogButtonClicked(action: Int) {
                when (action) {
                    PopupHelper.DIALOG_ACTION_YES -> {}
                    PopupHelper.DIALOG_ACTION_NO -> {}
                }
            }
        })
    }

    /**
     * CLEAR_TOP reuses an existing PinActivity in the task instead of stacking another one; the
     * extras pass this app's package and ask for set-PIN behaviour.
     */
    fun startPinSetActivity() {
        val intent = Intent(this, PinActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra(AppModel.APP_PACKAGE_NAME, packageName)
        intent.putExtra(PinActivity.PIN_BEHAVOUR, PinActivity.PIN_BEHAVIOUR_SET_PIN)
        startActivity(intent)
    }

    /**
     * Hour goes through DateHelper's 12-hour conversion and both parts are padded by addZero; the
     * AM/PM label comes from the original 24-hour value.
     */
    fun setStartText(hour: Int , min: Int){
        findViewById<TextView>(R.id.tvStart).text = "${getString(R.string.act_downtime_start)}   ${DateHelper.addZero(DateHelper.get12HoursFormat(hour))} :${DateHelper.addZero(min)}    ${DateHelper.getAmPmLabel(hour)}"
    }

    fun setEndText(hour: Int , min: Int){
        findViewById<TextView>(R.id.tvEnd).text = "${getString(R.string.act_downtime_end)}   ${DateHelper.addZero(DateHelper.get12HoursFormat(hour))} :${DateHelper.addZero(min)}   ${DateHelper.getAmPmLabel(hour)}"
    }

    /**
     * True means the user switched downtime off; onResume and toggleServices read it back through
     * getTurnOffStatus.
     */
    fun setTurnOffStatus(status: Boolean) {
        App.application.memory.saveBoolean(App.TURN_OFF_STATUS_MEMORY_KEY, status)
    }

    fun getTurnOffStatus() = App.application.memory.getBoolean(App.TURN_OFF_STATUS_MEMORY_KEY)


    /**
     * Works in two modes chosen by the persisted turn-off flag. When the feature is on, it asks
     * for whichever permission is missing, checking usage access first; declining unchecks the
     * switch. When the feature is off, it offers to revoke whichever permission is still granted;
     * declining clears the flag and re-checks the switch. Only one dialog opens per call.
     */
    fun toggleServices(isUsageAccessEnabled: Boolean, isAccessabilityEnabled: Boolean) {

        if (!getTurnOffStatus()) {
            if (isUsageAccessEnabled) {
                Log.d("FLOW_", "MainActivity -> usage access is enabled..")
                // Nothing happens when both permissions are already granted.
                if (!isAccessabilityEnabled) {
                    Log.d("FLOW_", "MainActivity -> accessibility is disabled..")

                    openConfirmDialog(-1, this@DowntimeActivity, layoutInflater, R.string.act_main_popup_accessiblity_popup_title, R.string.act_main_popup_accessibility_popup_text, R.string.act_main_popup_usage_access_popup_yes, R.string.act_main_popup_usage_access_popup_no, R.drawable.app_limits, object : OnConfirmDialogClickListener {
                        override fun onDialogButtonClicked(action: Int) {
                            if (action == PopupHelper.DIALOG_ACTION_YES) {
                                startAccessiblitySettingsActivity(this@DowntimeActivity)
                            }else if (action == PopupHelper.DIALOG_ACTION_NO) {
                                // Declining leaves the turn-off flag unchanged; only the visible
                                // switch is reset.
                                findViewById<Switch>(R.id.switch_btn).setChecked(false)
                            }
                        }
                    })
                }
            } else {
                Log.d("FLOW_", "MainActivity -> usage access is not enabled..")
                openConfirmDialog(-1, this@DowntimeActivity, layoutInflater, R.string.act_main_popup_usage_access_popup_title, R.string.act_main_popup_usage_access_popup_text, R.string.act_main_popup_usage_access_popup_yes, R.string.act_main_popup_usage_access_popup_no, R.drawable.screen_time, object : OnConfirmDialogClickListener {
                    override fun onDialogButtonClicked(action: Int) {
                        if (action == PopupHelper.DIALOG_ACTION_YES) {
                            openUsageStatisticsSettings(this@DowntimeActivity)
                        } else if (action == PopupHelper.DIALOG_ACTION_NO) {
                            findViewById<Switch>(R.id.switch_btn).setChecked(false)
                        }
                    }
                })
            }
        } else {

            // Usage access is offered first; the accessibility prompt appears only if usage access
            // is already off.
            if (isUsageAccessEnabled) {
                Log.d("FLOW_", "MainActivity -> usage access is not enabled..")
                openConfirmDialog(-1, this@DowntimeActivity, layoutInflater, R.string.act_main_popup_usage_access_popup_title, R.string.act_main_popup_usage_access_disable_popup_text, R.string.act_main_popup_usage_access_popup_yes, R.string.act_main_popup_usage_access_popup_no, R.drawable.screen_time, object : OnConfirmDialogClickListener {
                    override fun onDialogButtonClicked(action: Int) {
                        if (action == PopupHelper.DIALOG_ACTION_YES) {
                            openUsageStatisticsSettings(this@DowntimeActivity)
                        } else if (action == PopupHelper.DIALOG_ACTION_NO) {
                            // Declining to revoke counts as keeping downtime on, so the flag and
                            // the switch are both restored.
                            setTurnOffStatus(false)
                            findViewById<Switch>(R.id.switch_btn).setChecked(true)
                        }
                    }
                })
            } else if(isAccessibilitySettingsOn(this)){
                Log.d("FLOW_", "MainActivity -> accessibility is disabled..")

                openConfirmDialog(-1, this@DowntimeActivity, layoutInflater, R.string.act_main_popup_accessiblity_popup_title, R.string.act_main_popup_accessibility_disable_popup_text, R.string.act_main_popup_usage_access_popup_yes, R.string.act_main_popup_usage_access_popup_no, R.drawable.app_limits, object : OnConfirmDialogClickListener {
                    override fun onDialogButtonClicked(action: Int) {
                        if (action == PopupHelper.DIALOG_ACTION_YES) {
                            startAccessiblitySettingsActivity(this@DowntimeActivity)
                        }else if (action == PopupHelper.DIALOG_ACTION_NO) {
                            setTurnOffStatus(false)
                            findViewById<Switch>(R.id.switch_btn).setChecked(true)
                        }
                    }
                })
            }
        }
    }
}
