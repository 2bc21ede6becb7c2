/*
 * Blocks apps by watching accessibility events for the foreground package, sending a back action
 * and then opening ForbidenActivity when the app is under downtime or over its daily limit. Events
 * reload cached lists and downtime bounds from App.application.memory through refreshData, and the
 * cached lists are what the checks read. A five-second runnable keeps a stored AutoCheckApp list
 * that counts foreground time for limited apps, and isAppReachedLimit adds that count to the
 * usage-stats total. When an app is blocked, its entry gets a removal time 30 minutes ahead, and
 * the runnable drops the entry after that. The stored APP_LIMIT_CALL flag gates the checks
 * triggered by events, and several counters reset it.
 */
package co.torrivik.screentime.services

import android.accessibilityservice.AccessibilityService
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import co.torrivik.screentime.ForbidenActivity
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.DateHelper
import co.torrivik.screentime.helpers.SORT_BY_NUMERIC
import co.torrivik.screentime.helpers.UsageStatisticsHelper
import co.torrivik.screentime.helpers.getAppsUsage
import co.torrivik.screentime.helpers.getNotAllowedApps
import co.torrivik.screentime.helpers.getUsageStatisticsApps
import co.torrivik.screentime.helpers.retrieveAutoCheckAppsState
import co.torrivik.screentime.helpers.saveAutoCheckAppsStateLocally
import co.torrivik.screentime.models.AppModel
import co.torrivik.screentime.models.AutoCheckApp
import co.torrivik.screentime.models.OfflineStats
import co.torrivik.screentime.widget.StayAwayWidgetProvider
import org.joda.time.DateTime
import java.util.Calendar
import java.util.concurrent.TimeUnit

class MyAccessibility : AccessibilityService() {
    /**
     * Counts every event, including null ones. Refresh happens when it reaches 1 or 30, and it
     * goes back to 0 at 30. So refreshData runs at events 1, 30, 31, 60, 61 and so on.
     */
    var eventCount = 0

    /**
     * Runs 0, 1, 2, 3 over events that have a source node. At 0 the limit flag is cleared. A
     * change of minute also sets it back to 0.
     */
    var limitFlagCycle = 0

    private  var autoCheckThread: Thread? =  null
    private  var fiveMinutesThread:Thread? =  null

    /**
     * Both stay -1 until refreshData reads them from memory, and -1 is also the value when no key
     * is stored.
     */
    var downtimeStartHour: Int = -1
    var downtimeEndHour: Int = -1

    var downtimeStartMinute: Int = -1
    var downtimeEndMinute: Int = -1

    /**
     * Filled only by refreshAlwaysAllowedListAndNotAllowedList. checkIsAppInDowntime matches
     * against notAlwaysAllowedList.
     */
    var alwaysAllowedList: ArrayList<AppModel> = ArrayList<AppModel>()
    var notAlwaysAllowedList: ArrayList<AppModel> = ArrayList<AppModel>()
    /**
     * Holds the apps that have limits, and getCurrentApp searches it. Both the event path and the
     * runnable depend on refreshData having filled it.
     */
    var appLimitsList: ArrayList<AppModel> = ArrayList<AppModel>()
    var usageStatisticsList: ArrayList<AppModel> = ArrayList<AppModel>()
    /**
     * Written by each event before the own-app and launcher filters. The runnable and the delayed
     * checks read whatever package was last seen.
     */
    var currentAppPackageName: String = ""

    /**
     * Bound to the looper of the thread that builds the service. The !! throws if that thread has
     * none. Every later runnable tick and the delayed forbidden-screen posts run on this looper.
     */
    private val handler = Handler(Looper.myLooper()!!)
    private val autoCheckRunnable = object : Runnable {

        // Runs every five seconds. For a limited app in the foreground it adds five seconds to the
        // stored count, or adds a zero entry on first sight. It then clears the counts of apps
        // that left the foreground, drops expired entries, runs the limit check and reschedules
        // itself.
        override fun run() {
            // Returns null for any package without a limit entry, so apps without limits are never
            // counted.
            val currentApp = getCurrentApp(currentAppPackageName)

            if (currentApp != null) {
                // The list is read from storage on each tick, changed in place and saved back, so
                // what is stored is the only state that carries over between ticks.
                val currentActiveApps = retrieveAutoCheckAppsState(context = this@MyAccessibility)
                Log.d(TAG, "autoCheckRunnable currentApp: $currentApp")

                if (currentApp.hasAppLimit()) {
                    Log.d(TAG, "autoCheckRunnable currentApp.hasAppLimit(): ${currentApp.hasAppLimit()}, currently used: ${currentActiveApps.lastOrNull {  it.pckName.equals(currentApp.packageName, true) } }")
                    // The first time an app is seen it gets an entry with 0, and later ticks add
                    // 5000 each. For example, an app in front for three ticks in a row goes 0,
                    // 5000, 10000.
                    val hasActiveApp = currentActiveApps.any { it.pckName.equals(currentApp.packageName, true) }

                    if (hasActiveApp) {
                        val app = currentActiveApps.lastOrNull {  it.pckName.equals(currentApp.packageName, true) }
                        if (app != null) {
                            app.appUsedInMillis += fiveSecondsInMillis
                        }
                    } else {
                        currentActiveApps.add(AutoCheckApp(pckName = currentApp.packageName, appUsedInMillis = 0L, removeStartTime = 0L))
                    }

                    saveAutoCheckAppsStateLocally(context = this@MyAccessibility, value = currentActiveApps)
                }
            }

            val currentTime = System.currentTimeMillis()
            // Read again because the block above may just have saved a changed list.
            val currentActiveApps = retrieveAutoCheckAppsState(context = this@MyAccessibility)
            // A session that has left the foreground is in the usage stats from now on, so the
            // seconds counted for it start again from 0 and are not added twice.
            val leftApps = currentActiveApps.filter { it.appUsedInMillis > 0 && !it.pckName.equals(currentAppPackageName, true) }
            leftApps.forEach { it.appUsedInMillis = 0L }
            if (leftApps.isNotEmpty()) saveAutoCheckAppsStateLocally(context = this@MyAccessibility, value = currentActiveApps)

            if (currentActiveApps.isNotEmpty()) {
                // The loop runs over a copy so entries can be removed from the original while
                // iterating.
                val appsCopy = ArrayList(currentActiveApps)
                appsCopy.forEach {
                    // A removeStartTime of 0 means no timer is set. The range 1..currentTime
                    // therefore matches only timers that have already passed. For example, a stamp
                    // of now+30 min is removed on the first tick after that moment.
                    if (it.removeStartTime in 1..currentTime) {
                        currentActiveApps.remove(it)
                        saveAutoCheckAppsStateLocally(context = this@MyAccessibility, value = currentActiveApps)
                    }
                }
            }

            // Runs on every tick, so a limit is enforced even when no qualifying event arrives.
            checkAppReachedLimit()
            handler.postDelayed(this, fiveSecondsInMillis)
        }
    }


    /**
     * The new thread runs the runnable once. That run's postDelayed sends every later tick to the
     * handler's looper, and a second call does nothing once autoCheckThread is set.
     */
    private fun initiateAutoCheckRunnable() {
        if (autoCheckThread == null && fiveMinutesThread == null) {
            autoCheckThread = Thread(autoCheckRunnable)
            autoCheckThread?.start()
        }
    }

    override fun onCreate() {
        super.onCreate()

        initiateAutoCheckRunnable()
    }

    override fun onDestroy() {
        // The runnable reschedules itself; a destroyed service stops it.
        handler.removeCallbacks(autoCheckRunnable)
        super.onDestroy()
    }

    companion object {
        const val TAG = "MyAccessibility"
        /**
         * Shared by all instances. onServiceConnected sets it, and isTempAllowed clears it after
         * it expires.
         */
        var tempAllowedApplication: AppModel? = null
        /**
         * markFlagSoDataGetsRefreshedNow sets this to -1 so the next event's minute compares as
         * different. That forces refreshData and a widget update.
         */
        var lastMinuteOfHour = -1

        /**
         * Used both as the tick period and as the amount added to a counted app on each tick.
         */
        public  var fiveSecondsInMillis = TimeUnit.SECONDS.toMillis(5)
        public  var fiveMinutesInMillis = TimeUnit.MINUTES.toMillis(5)

        fun markFlagSoDataGetsRefreshedNow() {
            lastMinuteOfHour = -1
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        // The expiry is ten seconds after connection. isTempAllowed compares it against the
        // current time.
        val calendar: Calendar = Calendar.getInstance()
        calendar.add(Calendar.SECOND, 10)

        //Settings stay temporarily allowed for the next 10 seconds
        tempAllowedApplication = AppModel(
            "",
            "com.android.settings",
            0,
            0,
            0,
            calendar
        )
    }

    override fun onInterrupt() {
        Log.e("fixa","onInterrupt")
    }

    /**
     * Both refresh steps run before the null checks, so even a null event can reload data.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        try {
            eventCount++
            Log.e("fixa", "$eventCount call fixa..${eventCount % 4}")

            if (eventCount == 30 || eventCount == 1) {
                // The flag is cleared before the reload so that the next qualifying event runs the
                // checks against the new data.
                App.application.memory.saveBoolean(App.APP_LIMIT_CALL, false)
                refreshData()
                Log.e("fixa","$eventCount call fixa")
                if (eventCount == 30) {
                    eventCount = 0
                }
            }

            //refresh data and widgets whenever the minute of the hour changes
            val currentMinute = DateHelper.getCurrentMinuteOfHour()
            // For example, events at 10:04:59 and 10:05:01 see minutes 4 and 5, so the second one
            // reloads the data and updates the widgets.
            if (lastMinuteOfHour != currentMinute) {
                limitFlagCycle = 0
                App.application.memory.saveBoolean(App.APP_LIMIT_CALL, false)
                lastMinuteOfHour = currentMinute
                Log.d(
                    "FLOW_A",
                    "lastMinute: $lastMinuteOfHour is different than current:  ${currentMinute} REFRESH DATA "
                )
                refreshData()
                sendWidgetUpdateBroadcast()
            }

            if (event == null) {
                Log.e("FLOW_A_", "MyAccessibility -> onEvent _ event == null REJECT")
                return
            }
            if (event.packageName == null) {
                Log.e("FLOW_A_", "MyAccessibility -> onEvent _ packageName == null REJECT")
                return
            }
            val eventType = event.eventType
            // Set before the filters below, so the runnable can see this app's own package or the
            // search box as current.
            currentAppPackageName = event.packageName.toString()

            if (currentAppPackageName == this.packageName) {
                return; //our own app = ignore
            }
            if (currentAppPackageName == App.PACKAGE_NAME_GOOGLE_QUICK_SEARCHBOX) {
                Log.e("FLOW_A_", "MyAccessibility -> onEvent _ HOME SCREEN == null REJECT")
                return;
            }
            // Only these four event types lead to the flag cycle and the checks. Other types end
            // after currentAppPackageName is updated.
            if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED || eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED || eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
                // Events without a source node stop here and do not advance limitFlagCycle.
                if (event.source == null) {
                    return;
                }
                /** The app limit flag is reset on every fourth qualifying event */
                if(limitFlagCycle==0){
                    App.application.memory.saveBoolean(App.APP_LIMIT_CALL, false)
                }
                limitFlagCycle++
                if (limitFlagCycle==4){
                    limitFlagCycle = 0
                }

                // This is a substring match, so any package whose name contains these words is
                // skipped, such as one named com.example.weather.app.
                val isLauncher =
                    currentAppPackageName.contains("android.launcher", ignoreCase = true);
                val isWeatherApp =
                    currentAppPackageName.contains("weather", ignoreCase = true);

                if (isLauncher || isWeatherApp) {
                    return
                }

                /*Check if any limit exceed*/
                val isAppLimitCalled =
                    App.application.memory.getBoolean(App.APP_LIMIT_CALL)
                // The checks run only while the flag is false. Downtime also needs an active
                // window and TURN_OFF_STATUS false, but the limit check runs whether or not
                // downtime applies.
                val isTurnOFF =
                    App.application.memory.getBoolean(App.TURN_OFF_STATUS_MEMORY_KEY)
                if (!isAppLimitCalled) {
                    if (isDownTimeActive() && !isTurnOFF) {
                        checkAppDownTime()
                    }
                    checkAppReachedLimit()
                }
            }


        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("FLOW_A_", "catch: $e ")
        }
    }

    /**
     * Blocks the current package if it is not always allowed and not temporarily allowed. The back
     * action comes first, and the screen opens two seconds later even if the back action was
     * refused.
     */
    private fun checkAppDownTime() {
        Log.d("israr1", "downstart: ${" " + " downend: " +checkIsAppInDowntime(currentAppPackageName)}")

        if (checkIsAppInDowntime(currentAppPackageName)) {
            performGlobalAction(GLOBAL_ACTION_BACK) //go back
            val pckName = currentAppPackageName
            // The forbidden screen opens two seconds after the back action, posted to the
            // handler's looper so that no thread waits.
            handler.postDelayed({
                startForbidenScreenActivity(pckName, AppModel.FORBIDEN_CAUSE_DOWNTIME)
            }, 2000)
        }
    }

    /**Way to check Downtime  */
    private fun isDownTimeActive(): Boolean {
        // Both Calendars keep the current second and millisecond, because only the hour and minute
        // are set below.
        var fromDate = Calendar.getInstance()
        var toDate = Calendar.getInstance()

        val currentDate = Calendar.getInstance()
        val currentHour = currentDate.get(Calendar.HOUR_OF_DAY)

        // An end hour before noon and before the start hour, seen after noon, means the window
        // ends tomorrow. Example: with 22:00–07:00 at 23:00, the end is tomorrow at 07:00. A day
        // past the month's end rolls over because Calendar is lenient by default.
        if (downtimeEndHour != -1 && downtimeEndHour < 12 && currentHour > 12 && downtimeEndHour < downtimeStartHour) {
            // This branch needs currentHour above 12, so an hour of exactly 12 builds today's end.
            // For example, with 22:00–07:00 at 12:30 the end is today at 07:00 and the window is
            // inactive.
            val tomorrowDayOfMonth = currentDate.get(Calendar.DAY_OF_MONTH) + 1
            toDate = Calendar.getInstance()
            toDate.set(Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH), tomorrowDayOfMonth)
            toDate.set(Calendar.HOUR_OF_DAY, downtimeEndHour)
            toDate.set(Calendar.MINUTE, downtimeEndMinute)

        } else {
            toDate = Calendar.getInstance()
            toDate.set(Calendar.HOUR_OF_DAY, downtimeEndHour)
            toDate.set(Calendar.MINUTE, downtimeEndMinute)
        }

        // A window that crosses midnight (end hour before start hour), seen before noon, began
        // yesterday. Example: with 22:00–07:00 at 06:00, the start is yesterday at 22:00. Any
        // other start is today's.
        if (downtimeStartHour != -1) {
            val yesterdayDayOfMonth = currentDate.get(Calendar.DAY_OF_MONTH) - 1
            if (currentHour < 12 && downtimeEndHour < downtimeStartHour) {
                fromDate = Calendar.getInstance()
                fromDate.set(Calendar.getInstance().get(Calendar.YEAR),
                    Calendar.getInstance().get(Calendar.MONTH), yesterdayDayOfMonth)
                fromDate.set(Calendar.HOUR_OF_DAY, downtimeStartHour)
                fromDate.set(Calendar.MINUTE, downtimeStartMinute)

            } else {
                // For example, with 09:30–17:00 at 12:00 the start is today at 09:30 and the end
                // today at 17:00, so the result is true.
                fromDate = Calendar.getInstance()
                fromDate.set(Calendar.HOUR_OF_DAY, downtimeStartHour)
                fromDate.set(Calendar.MINUTE, downtimeStartMinute)
            }
        }

        val now = DateTime(System.currentTimeMillis())
        // Both comparisons are strict, so a moment equal to either bound is outside the window.
        val isAfterStart = now.isAfter(fromDate.timeInMillis)
        val isBeforeEnd = now.isBefore(toDate.timeInMillis)
        return isAfterStart && isBeforeEnd
    }

    /**
     * Called from qualifying events while the flag is false, and on every runnable tick.
     */
    private fun checkAppReachedLimit() {
        val hasReachedLimit = isAppReachedLimit(currentAppPackageName)
        Log.i(TAG, "checkAppReachedLimit(), for app: $currentAppPackageName, limit reached: $hasReachedLimit")
        if (hasReachedLimit) {
            val backActionDone = performGlobalAction(GLOBAL_ACTION_BACK); //go back
            val pckName = currentAppPackageName
            // Two seconds after the back action, posted to the handler's looper so that no thread
            // waits, the forbidden screen and the 30-minute removal timer follow, only when the
            // back action was accepted.
            handler.postDelayed({
                if (backActionDone) {
                    setAppAutoCheckTimerTime(pckName = pckName)
                    startForbidenScreenActivity(pckName, AppModel.FORBIDEN_CAUSE_APP_LIMIT)
                } else {
                    Log.d("FLOW_A_DOWNTIME_", "Tried to close app but failed")
                }
            }, 2000)
        }
    }

    /**
     * The time is stamped only when it is 0, so repeated blocks do not push the removal later.
     * Nothing happens if the package has no stored entry. After removal, the next tick in front
     * adds a new entry that starts at 0.
     */
    private fun setAppAutoCheckTimerTime(pckName: String) {
        val currentActiveAutoCheckApps = retrieveAutoCheckAppsState(context = this@MyAccessibility)
        val currentActiveApp = currentActiveAutoCheckApps.firstOrNull { it.pckName.equals(pckName, true) }
        if (currentActiveApp != null) {
            if (currentActiveApp.removeStartTime == 0L) {
                currentActiveApp.removeStartTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30)
                saveAutoCheckAppsStateLocally(context = this@MyAccessibility, value = currentActiveAutoCheckApps)
            }
        }
    }

    /**
     * notAlwaysAllowedList comes from getNotAllowedApps, using the freshly loaded always-allowed
     * list, so this order of steps is needed.
     */
    fun refreshAlwaysAllowedListAndNotAllowedList() {

        alwaysAllowedList.clear()
        alwaysAllowedList.addAll(App.application.memory
            .getListFromMemory(AppModel.ALWAYS_ALLOWED_APPS_LIST_MEMORY_KEY) as ArrayList<AppModel>)
        notAlwaysAllowedList.clear()
        notAlwaysAllowedList.addAll(getNotAllowedApps(getBaseContext(), alwaysAllowedList))
    }

    fun refreshAppLimitsList() {
        appLimitsList.clear()
        appLimitsList.addAll(App.application.memory
            .getListFromMemory(AppModel.APPS_LIMITS_LIST_MEMORY_KEY) as ArrayList<AppModel>)
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun refreshUsageStatisticsList() {
        usageStatisticsList.clear()
        // Covers the span from the helper's start-of-day calendar up to now.
        usageStatisticsList.addAll(getUsageStatisticsApps(UsageStatisticsHelper.getCalendarOneDay(UsageStatisticsHelper.getMinusHourForWholeDay(), "accessibliity"),
            Calendar.getInstance(),
            this,
            UsageStatisticsHelper.NO_LIMIT,
            SORT_BY_NUMERIC))
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun refreshData() {
        refreshAlwaysAllowedListAndNotAllowedList()
        refreshAppLimitsList()
        refreshUsageStatisticsList()
        downtimeStartHour =  App.application.memory
            .getInt(App.DOWNTIME_START_MEMORY_KEY,-1)
        downtimeEndHour =App.application.memory
            .getInt(App.DOWNTIME_END_MEMORY_KEY,-1)
        downtimeStartMinute =App.application.memory
            .getInt(App.DOWNTIME_MM_START_MEMORY_KEY,-1)
        downtimeEndMinute =App.application.memory
            .getInt(App.DOWNTIME_MM_END_MEMORY_KEY, -1)
    }

    /**
     * Uses an exact match, unlike the case-insensitive match in getCurrentApp.
     */
    fun checkIsAppInDowntime(pckName: String): Boolean {
        if (isTempAllowed(pckName)) {
            Log.d("FLOW_A_DOWNTIME_",
                "MyAccessibility -> checkIsAppInDowntime: APP IS TEMP ALLOWED $pckName ")
            return false
        }
        for (model:AppModel in notAlwaysAllowedList) {
            if (model.packageName.equals(pckName)) {
                Log.d("FLOW_A_DOWNTIME_",
                    "MyAccessibility -> checkIsAppInDowntime : $pckName TRUE")
                return true
            }
        }
        return false
    }

    /**                      Start       Count limit                                                       */

    private fun isAppReachedLimit(pckName: String): Boolean {
        if (isTempAllowed(pckName)) {
            Log.d("FLOW_A_DOWNTIME_",
                "MyAccessibility -> isAppReachedLimit: APP IS TEMP ALLOWED $pckName ")
            return false
        }

        val currentApp = getCurrentApp(pckName)
        // A limit of 0 means the app has no limit.
        if (currentApp == null || currentApp.getLimit() == 0L) {
            return false
        }

        val start = UsageStatisticsHelper.getCalendarOneDay(UsageStatisticsHelper.getMinusHourForWholeDay(), "refreshUsageStatistics")
        val end = Calendar.getInstance()
        // Stats are fetched again on each call instead of read from usageStatisticsList, so each
        // tick reads current totals.
        val statsApps: List<AppModel> = getAppsUsage(start, end, this.applicationContext, OfflineStats.OFFLINE_STATS_TYPE_MAIN_DAY.toString())
        val usage = statsApps.lastOrNull { it.packageName == currentApp.packageName }

        if (usage != null) {
            val currentActiveApps = retrieveAutoCheckAppsState(context = this@MyAccessibility)
            val currentActiveApp = currentActiveApps.firstOrNull { it.pckName.equals(currentApp.packageName, true) }
            // For example, a limit of 3,600,000 ms, 3,540,000 ms in stats and 60,000 ms counted
            // gives 3,600,000 ms, so the limit is reached. If the app has no stats entry, the
            // result is false whatever the count.
            val combinedTime = usage.millisUsed + (currentActiveApp?.appUsedInMillis ?: 0L)
            val limitReached = combinedTime >= currentApp.getLimit()
            Log.d(TAG, "Apps time: ${usage.millisUsed}, Actual: $combinedTime, limit: ${currentApp.getLimit()}")
            return limitReached
        } else {
            return false
        }
    }

    /**
     * Returns the first case-insensitive match, or null.
     */
    private fun getCurrentApp(pckName: String): AppModel? {
        return appLimitsList.firstOrNull{ it.packageName.equals(pckName, true)}
    }



    /**                      End       Count limit                                                 */


    fun startForbidenScreenActivity(pckName: String, cause: Int) {
        val context = this
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context
        // rather than an activity.
        val intent = Intent(context , ForbidenActivity::class.java)
        intent.action = "CALL_FORBIDDEN"
        intent.putExtra(AppModel.APP_PACKAGE_NAME, pckName)
        intent.putExtra(AppModel.FORBIDEN_CAUSE, cause)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for this
        // intent, so the alarm carries the newest package and cause. The screen is also started
        // directly right after.
        var forbiddenScreenPendingIntent: PendingIntent =
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        var alarmManager: AlarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager;
        alarmManager.set(
            AlarmManager.RTC,
            System.currentTimeMillis(), forbiddenScreenPendingIntent);
        context.startActivity(intent)
    }

    /**
     * True only for an exact package match whose expiry is still in the future. An expired entry
     * is cleared only when its own package is queried.
     */
    fun isTempAllowed(pckName: String): Boolean {
        if (tempAllowedApplication != null) {
            if (pckName.equals(tempAllowedApplication!!.packageName)) {
                Log.d("FLOW_A_DOWNTIME_",
                    "MyAccessibility -> checkIsAppInDowntime: APP IS TEMP ALLOWED " + pckName + " " +
                            " expiryTime = ${
                                DateHelper.formatDate(tempAllowedApplication!!.expiryTime,
                                    DateHelper.SIMPLE_DATE_FORMAT_EXTENDED)
                            }")
                if (tempAllowedApplication != null && tempAllowedApplication!!.expiryTime != null
                    && tempAllowedApplication!!.expiryTime!!.timeInMillis > Calendar.getInstance().timeInMillis
                ) {
                    Log.d("FLOW_A_DOWNTIME_",
                        "MyAccessibility -> checkIsAppInDowntime: APP IS TEMP ALLOWED " + pckName + " " + " expiryTime = ${
                            DateHelper.formatDate(tempAllowedApplication!!.expiryTime,
                                DateHelper.SIMPLE_DATE_FORMAT_EXTENDED)
                        }")

                    return true;
                } else {
                    tempAllowedApplication = null;

                }
            }
        }
        return false;
    }

    private fun sendWidgetUpdateBroadcast() {
        // An explicit broadcast to StayAwayWidgetProvider that carries every widget id it owns, so
        // all of its widgets redraw.
        val intent = Intent(this, StayAwayWidgetProvider::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        val allWidgetIds = AppWidgetManager.getInstance(application)
            .getAppWidgetIds(ComponentName(baseContext, StayAwayWidgetProvider::class.java))
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds)
        sendBroadcast(intent)
    }

    /**
     * Here millisUsed is read as hours and millisminiteUsed as minutes. For example, 1 and 30 give
     * 5,400,000 ms and the result is true. A total of 0 or no exact match gives false.
     */
    fun isInAppLimit(pckName: String): Boolean {
        for (model:AppModel in appLimitsList) {
            if (model.packageName.equals(pckName)) {
                //combined hours and minutes of the limit in milliseconds
                val time =
                    model.millisUsed * 60 * 60 * 1000 + model.millisminiteUsed * 60 * 1000
                if(time==0L){
                    return false
                }else {
                    return true
                }
            }
        }
        return false
    }

}
