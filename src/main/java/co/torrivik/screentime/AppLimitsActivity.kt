/*
 * Lets the user set a daily hour-and-minute limit for each installed app and shows the sum of all
 * limits. On create, the saved limits are loaded into appsList, apps no longer installed are
 * dropped, and the total is drawn. The adapter shows that same list. Picking a row opens a number
 * picker, and its callback writes the new values back into the list, redraws, and recomputes the
 * total. The app is also taken off the stored auto-check list. The list is saved in onPause, so
 * every edit made on the screen is written when the user leaves it.
 */
package co.torrivik.screentime

import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.torrivik.screentime.adapters.AppsLimitAdapter
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.OnConfirmDialogClickListener
import co.torrivik.screentime.helpers.OnValueEnterListener
import co.torrivik.screentime.helpers.PopupHelper
import co.torrivik.screentime.helpers.Popupable
import co.torrivik.screentime.helpers.getAllInstalledAPps
import co.torrivik.screentime.helpers.openAlertDialog
import co.torrivik.screentime.helpers.openNumberPickerDialog
import co.torrivik.screentime.helpers.retrieveAutoCheckAppsState
import co.torrivik.screentime.helpers.saveAutoCheckAppsStateLocally
import co.torrivik.screentime.models.AppModel
import co.torrivik.screentime.services.MyAccessibility
import co.torrivik.screentime.services.Utils

class AppLimitsActivity : MyBaseActivity() {

    lateinit var appAdapter: AppsLimitAdapter
    /**
     * One list is shared by the adapter, the picker callback (which writes to it by position),
     * setTotalTime and onPause, so a change here reaches the rows, the total and the saved state
     * alike.
     */
    var appsList: ArrayList<AppModel> = ArrayList<AppModel>()

    /**
     * Holds the package of the row picked last; the picker callback reads it later to find
     * matching auto-check entries.
     */
    var appPckName: String = ""

    /**
     * Lets the anonymous listeners pass the activity, where a plain this would mean the listener
     * object.
     */
    lateinit var activity : AppLimitsActivity;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_limits)

        val tvSecNavAppLimits = this.findViewById<TextView>(R.id.toolbarTitle)
        tvSecNavAppLimits.text = getString(R.string.sec_nav_app_limits)

        activity = this


        // Load apps
        var savedLimits = App.application.memory.getListFromMemory(AppModel.APPS_LIMITS_LIST_MEMORY_KEY) as ArrayList<AppModel>
        // The cast requires the stored value to be an ArrayList; a null or other type makes it
        // throw before the screen is built.
        appsList.addAll(getAllInstalledAPps(baseContext, savedLimits))

        // Drop apps that are no longer installed
        val iterator = appsList.iterator()
        // Removing through the iterator, not the list, avoids a ConcurrentModificationException
        // during the loop.
        while (iterator.hasNext()) {
            if (!Utils.isPackageInstalled(iterator.next().packageName, packageManager))
                iterator.remove();
        }
        // The total is computed from the listed apps, so limits of removed apps are left out.
        setTotalTime(appsList);

        appAdapter = AppsLimitAdapter(appsList, this, object : AppsLimitAdapter.OnAppSelectedListener {
            override fun onAppSelected(model: AppModel, position: Int) {

                appPckName = model.packageName
                // millisUsed holds the hour count and millisminiteUsed the minute count; they
                // become the picker's starting values.
                val selectedHours: Int = model.millisUsed.toInt();
                 val selectedMinutes: Int = model.millisminiteUsed.toInt();

                // Hours range from 0 to 24 and minutes from 0 to 60; the formatters only add " h"
                // or " m" to the displayed numbers.
                openNumberPickerDialog(
                        0,
                        24,
                        selectedHours,
                        0,
                        60,
                        selectedMinutes,
                        model,
                        position,
                        activity,
                        layoutInflater,
                        R.string.act_app_limits_enter_duration_title,
                        R.string.act_app_limits_enter_duration_continue,
                        R.drawable.app_limits,
                        NumberPicker.Formatter { i -> i.toString() + " h" },
                        NumberPicker.Formatter { i -> i.toString() + " m" },
                        object : OnValueEnterListener {
                            override fun onValueEntered(text: String?, model: Popupable, index: Int) {
                                try {
                                    // text has the form "hours:minutes"
                                    var hour = text!!.split(":")[0].toLong();
                                    // Text without a ":" or with non-numeric parts throws here,
                                    // and the catch below handles it the same way as an
                                    // out-of-range hour.
                                    var minutes = text.split(":")[1].toLong();

                                    Log.d("FLOW_NP_", "text: " + text + " , hour: " + hour + " , minu: " + minutes);
                                    // Only the hour is range-checked; minutes are stored as
                                    // parsed.
                                    if (hour >= 0 && hour <= 24) {
                                        // Writing into appsList by position changes the object the
                                        // adapter shows, so notifyDataSetChanged redraws it with
                                        // the new limit.
                                        appsList[position].millisUsed = hour
                                        appsList[position].millisminiteUsed = minutes
                                        appAdapter.notifyDataSetChanged()
                                        setTotalTime(appsList);

                                        MyAccessibility.markFlagSoDataGetsRefreshedNow();

                                        // Remove this app from the auto-check apps list
                                        var autoCheckApps = retrieveAutoCheckAppsState(this@AppLimitsActivity)
                                        if (!autoCheckApps.isEmpty()) {
                                            // Loops over a copy so that removing from autoCheckApps
                                            // does not break the loop. The list is saved after
                                            // each match.
                                            for (autoCheckApp in ArrayList(autoCheckApps)) {
                                                // The match ignores case and uses appPckName, which
                                                // was set when this row was picked.
                                                if (autoCheckApp.pckName.equals(appPckName, true)) {
                                                    autoCheckApps.remove(autoCheckApp)
                                                    saveAutoCheckAppsStateLocally(this@AppLimitsActivity, autoCheckApps)

                                                }
                                            }
                                        }

                                    } else {
                                        // An hour outside 0–24 stores nothing; both listener
                                        // branches are empty, so the dialog only closes.
                                        openAlertDialog(this@AppLimitsActivity, R.string.error, getString(R.string.act_app_limits_popup_enter_valid_hour),
                                                R.string.act_forbiden_app_ok, object : OnConfirmDialogClickListener {
                                            override fun onDialogButtonClicked(action: Int) {
                                                if (action == PopupHelper.DIALOG_ACTION_YES) {
                                                } else if (action == PopupHelper.DIALOG_ACTION_NO) {
                                                }
                                            }
                                        })

                                    }
                                }catch (e: Exception){

                                    // Any failure while parsing or storing, including null text,
                                    // shows the same error and leaves the list as it was.
                                    openAlertDialog(this@AppLimitsActivity, R.string.error, getString(R.string.act_app_limits_popup_enter_valid_hour),
                                            R.string.act_forbiden_app_ok, object : OnConfirmDialogClickListener {
                                        override fun onDialogButtonClicked(action: Int) {
                                            if (action == PopupHelper.DIALOG_ACTION_YES) {
                                            } else if (action == PopupHelper.DIALOG_ACTION_NO) {
                                            }
                                        }
                                    })
                                }

                            }

                        })

            }

        }, R.layout.item_app_limit)

        findViewById<RecyclerView>(R.id.recycler).layoutManager =
                LinearLayoutManager(baseContext, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recycler).adapter = appAdapter

        // Provide the onClick event for the back button
        val backButton = findViewById<ImageView>(R.id.backButton)
        backButton.setOnClickListener { v ->
            startAnimation(v);
            onBackPressed()
        }
    }

    /**
     * Saves the whole list, including the removal of uninstalled apps done on create, so limits
     * last past this screen.
     */
    override fun onPause() {
        super.onPause()
        App.application.memory.saveListToMemory(appsList, AppModel.APPS_LIMITS_LIST_MEMORY_KEY)
    }

    /**
     * Hours and minutes are summed separately, then minutes past 60 carry into the hours. For
     * example, 1 h 40 m plus 0 h 30 m shows "2 h 10 m".
     */
    fun setTotalTime(list: ArrayList<AppModel>) {

        var hour: Long = 0
        var minute: Long = 0

        for (app in list) {
            hour = hour + app.millisUsed
        }

        for (app in list) {
            minute = minute + app.millisminiteUsed
        }


        // Called once after loading and again after each accepted edit, so the label always
        // reflects appsList.
        var totalText = findViewById<TextView>(R.id.tvTotalTime);
        totalText.text = (hour + minute / 60).toString() + " h " + (minute % 60).toString()+" m";


    }
}
