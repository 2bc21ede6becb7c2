/*
 * Reads per-app foreground time from the platform's UsageStatsManager for a time window and
 * returns it as a sorted, optionally trimmed list of AppModel. Window starts come from
 * UsageStatisticsHelper, whose calendars drop the current minutes and seconds and then move back a
 * number of hours. getUsageStatisticsApps relies on the system's aggregated stats, while
 * getHourlyPreciseUsageStatisticsApps, reached through getAppsUsage, rebuilds usage from resume
 * and pause events and, on Android P and later, stores its result in App.app.memory under a key
 * per offlineType together with an APP_RESTARTED flag. The remaining functions check and open the
 * usage-access permission screen and combine or subtract lists of usage.
 */
package co.torrivik.screentime.helpers

import android.util.Log

import java.util.Calendar
import android.app.AppOpsManager
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.models.AppModel
import co.torrivik.screentime.models.OfflineStats

// helper class for different time calendars
class UsageStatisticsHelper{
    companion object{
        /**
         * Used as the default limit; a limit of this value skips trimming entirely.
         */
        public val NO_LIMIT = -1

        /**
         * Subtracts the minute and second offsets reported by getCurrentMinuteOfHour and
         * getCurrentSecondOfMinute, then minusHour hours; milliseconds are left untouched.
         */
        fun getCalendarOneDay(minusHour:Int = 0, tag: String = "") :Calendar {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.MINUTE, -getCurrentMinuteOfHour())
            calendar.add(Calendar.SECOND, -getCurrentSecondOfMinute())
            Log.d("FLOW_CHART_", "UsageStatisticsHelper -> getCalendarOneDay _ $tag hour: ${-minusHour}")

            calendar.add(Calendar.HOUR_OF_DAY, -minusHour)
            return calendar
        }


        /**
         * Passed to getCalendarOneDay, this moves the start back by the value of
         * getCurrentHourOfDay.
         */
        public fun getMinusHourForWholeDay() : Int{
            val minusHour = getCurrentHourOfDay()
            Log.d("FLOW_CHART_", "UsageStatisticHelper -> getMinusHourForWholeDay: $minusHour")
            return minusHour
        }

        /**
         * Example: a current hour of 14 gives 14 + 144 = 158 hours, today's hours plus six whole
         * days before them.
         */
        public fun getMinusHourForPastSevenDays() : Int{
            return (getCurrentHourOfDay() + 6 * 24)
        }

        /**
         * Example: a current hour of 14 gives 14 + 696 = 710 hours, today's hours plus 29 whole
         * days before them.
         */
        public fun getMinusHourForPast30Days() : Int{
            return (getCurrentHourOfDay() + 29 * 24)
        }

        /**
         * Computes exactly as getCalendarOneDay; the difference lies in the log text.
         */
        fun getCalendarOneWeek(minusHour:Int = 0, tag: String = "") : Calendar {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.MINUTE, -getCurrentMinuteOfHour())
            calendar.add(Calendar.SECOND, -getCurrentSecondOfMinute())
            Log.d("FLOW_CHART_", "UsageStatisticsHelper -> getCalendarOneWeek _ $tag hour: ${-minusHour}")

            calendar.add(Calendar.HOUR_OF_DAY, -minusHour)
            return calendar
        }

        /**
         * Computes exactly as getCalendarOneDay; the difference lies in the log text.
         */
        fun getCalendarOneMonth(minusHour:Int = 0, tag: String = "") : Calendar {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.MINUTE, -getCurrentMinuteOfHour())
            calendar.add(Calendar.SECOND, -getCurrentSecondOfMinute())
            Log.d("FLOW_CHART_", "UsageStatisticsHelper -> getCalendarOneWeek _ $tag hour: ${-minusHour}")
            calendar.add(Calendar.HOUR_OF_DAY, -minusHour)
            return calendar
        }
    }
}

/**
 * Aggregated stats merge the platform's buckets per package over the window. getApplicationInfo is
 * called outside the try, so a package that cannot be found propagates NameNotFoundException to
 * the caller.
 */
@Throws(PackageManager.NameNotFoundException::class)
fun getUsageStatisticsApps(startTime: Calendar, endTime: Calendar, context: Context, limit: Int = UsageStatisticsHelper.NO_LIMIT, sortType: Int = SORT_BY_ALPHABET): List<AppModel> {

    val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    val stats: Map<String, UsageStats>

    val sortedList: MutableList<AppModel> = ArrayList()


    val day1 = startTime.get(Calendar.DAY_OF_WEEK)
    val day2 = endTime.get(Calendar.DAY_OF_WEEK)
    val hour1 = startTime.get(Calendar.HOUR_OF_DAY)
    val hour2 = endTime.get(Calendar.HOUR_OF_DAY)

    /*we check if start and end time differ in day of week and hour.
    *  If both are equal, an empty list is returned
    * */
    if (day1 == day2 && hour1 == hour2) return sortedList

    stats = usageStatsManager.queryAndAggregateUsageStats(startTime.timeInMillis, endTime.timeInMillis)


    val packageManager = context.packageManager


    /*
        Iterate through all packages and add packages that:
        -has at least 1 minute used in given time span
        -has launch intent(it's launchable by user(not service))
    */
    for ((key, value) in stats) {
        val launchIntent = packageManager.getLaunchIntentForPackage(value.packageName)

        // Integer division keeps only whole minutes: 59,999 ms gives 0 and the app is dropped,
        // 60,000 ms gives 1 and it is kept.
        if (value.totalTimeInForeground / 1000 / 60 > 0 && launchIntent != null) {
            val applicationInfo: ApplicationInfo = packageManager.getApplicationInfo(value.packageName, 0)
            try {
                Log.d("FLOW_US", "UsageStatisticsHelper -> getUsageStatistics: add " + value.packageName + "  millisUsed: " + value.totalTimeInForeground + " ")
                // The third argument is totalTimeInForeground in milliseconds.
                sortedList.add(AppModel(packageManager.getApplicationLabel(applicationInfo).toString(), value.packageName, value.totalTimeInForeground))
            } catch (e: Exception) {

            }


        }
    }

    // Any other sortType leaves the list in the map's iteration order.
    if (sortType == SORT_BY_ALPHABET) sortByAlphabet(sortedList)
    else if (sortType == SORT_BY_NUMERIC) sortByNumeric(sortedList)

    // Example: limit 3 on 10 apps returns indexes 0 to 2. A limit of 0 never matches i + 1, so the
    // full list is copied.
    if (limit > UsageStatisticsHelper.NO_LIMIT) {
        val trimmedList: MutableList<AppModel> = ArrayList()
        for ((i, app: AppModel) in sortedList.withIndex()) {
            trimmedList.add(app)
            if (i + 1 == limit) break
        }
        return trimmedList
    }
    return sortedList
}

/**
 * Builds usage from raw events instead of aggregated buckets: only ACTIVITY_RESUMED and
 * ACTIVITY_PAUSED events are kept, in the order returned. Each package seen gets one AppModel in
 * appMap; a package whose label lookup throws gets no entry.
 */
fun getHourlyPreciseUsageStatisticsApps(startTime: Calendar, endTime: Calendar, context: Context, offlineType: String, limit: Int = UsageStatisticsHelper.NO_LIMIT, sortType: Int = SORT_BY_ALPHABET): List<AppModel> {

    val sortedList: MutableList<AppModel> = ArrayList()

    val finalList: MutableList<AppModel> = ArrayList()
    val usageList: ArrayList<AppModel> = ArrayList()
    val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    val events = usageStatsManager.queryEvents(startTime.timeInMillis, endTime.timeInMillis)
    val resumePauseEvents: MutableList<android.app.usage.UsageEvents.Event> = ArrayList()
    val packageManager = context.packageManager
    val appMap: HashMap<String, AppModel> = HashMap()

    while (events.hasNextEvent()) {
        val event = android.app.usage.UsageEvents.Event()
        events.getNextEvent(event)

        if (event.eventType != android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED && event.eventType != android.app.usage.UsageEvents.Event.ACTIVITY_PAUSED) continue

        resumePauseEvents.add(event)

        val packageName = event.packageName


        if (appMap[packageName] == null) {

            try {
                val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
                val appName = packageManager.getApplicationLabel(applicationInfo).toString()
                val app = AppModel(appName, packageName)
                appMap[packageName] = app
            } catch (ignore: Exception) {
            }
        }
    }

    // Walks adjacent pairs of events; with fewer than two events the body never runs.
    for (i in 0 until resumePauseEvents.size - 1) {

        try {
            val firstEvent = resumePauseEvents[i]
            val secondEvent = resumePauseEvents[i + 1]


            // A resume that follows an event of another package counts as one launch, while moving
            // between activities of the same app does not. The !! throws for a package missing
            // from appMap, and the catch then skips that pair.
            if (firstEvent.packageName != secondEvent.packageName) {
                if (secondEvent.eventType == android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED) {
                    val app = appMap[secondEvent.packageName]
                    app!!.launchCount = app.launchCount + 1
                }
            }

            // Time is added only for a resume directly followed by a pause of the same class.
            // Example: resume at 10,000 ms and pause at 70,000 ms adds 60,000 ms; a resume
            // followed by another resume adds nothing.
            if (firstEvent.eventType == android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED && secondEvent.eventType == android.app.usage.UsageEvents.Event.ACTIVITY_PAUSED) {

                //look if it's the same activity
                if (firstEvent.className == secondEvent.className) {
                    val timespan = secondEvent.timeStamp - firstEvent.timeStamp

                    val app = appMap[firstEvent.packageName]
                    app!!.millisUsed = app.millisUsed + timespan
                }
            }

        } catch (ignore: Exception) {
        }

    }

    // HashMap order is unspecified, so the final order comes from the sort below.
    usageList.addAll(appMap.values)


    // Below P the event-based list is returned without reading or writing stored stats.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        finalList.addAll(usageList)
    } else {
        //compare with the stats saved for this type and store the new ones
        val offlineStats = getOfflineStatsForType(offlineType)

        if (offlineStats == null) {
            finalList.addAll(usageList)
            saveOfflineStats(offlineType, usageList)
        } else {

            // Stored stats from a different day of year reset APP_RESTARTED to false and are
            // replaced.
            val savedDayOfYear = offlineStats.dayOfYear
            val currentDayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)

            if (savedDayOfYear == currentDayOfYear) {
                val totalUsedOfflineTime = getTotalTime(offlineStats.usageStatsList as ArrayList<AppModel>)
                val totalUsedTime = getTotalTime(usageList)

                // A stored total larger than the fresh total sets APP_RESTARTED, and it stays set
                // until a stored day differs from today.
                if (totalUsedOfflineTime > totalUsedTime) {
                    App.app.memory.saveBoolean(OfflineStats.APP_RESTARTED, true)
                }

                if (App.app.memory.getBoolean(OfflineStats.APP_RESTARTED)) {
                    finalList.addAll(usageList)
                    saveOfflineStats(offlineType, finalList)
                } else {
                    finalList.addAll(usageList)
                    saveOfflineStats(offlineType, usageList)
                }

            } else {
                App.app.memory.saveBoolean(OfflineStats.APP_RESTARTED, false)
                finalList.addAll(usageList)
                saveOfflineStats(offlineType, usageList)
            }
        }
    }


    sortedList.addAll(finalList)

    if (sortType == SORT_BY_ALPHABET) sortByAlphabet(sortedList)
    else if (sortType == SORT_BY_NUMERIC) sortByNumeric(sortedList)

    if (limit > UsageStatisticsHelper.NO_LIMIT) {
        val trimmedList: MutableList<AppModel> = ArrayList()
        for ((i, app: AppModel) in sortedList.withIndex()) {
            trimmedList.add(app)
            if (i + 1 == limit) break
        }
        return trimmedList
    }
    return sortedList
}

/**
 * Returns true only when the usage-stats app op is MODE_ALLOWED for this app's uid; any other mode
 * gives false.
 */
fun isUsageAccessEnabled(context: Context): Boolean {
    try {
        val packageManager = context.getPackageManager()
        val applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0)
        val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName)
        return mode == AppOpsManager.MODE_ALLOWED
    } catch (e: PackageManager.NameNotFoundException) {
        return false
    }

}

/**
 * Tries the usage-access screen with this package's URI; if no activity resolves it, starts the
 * same action without data.
 */
fun openUsageStatisticsSettings(context: Context) {
    val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
    val uri = Uri.fromParts("package", context.packageName, null)
    intent.data = uri
    if (intent.resolveActivity(context.packageManager) != null) {
        context.startActivity(intent)
    } else {
        context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
    }
}

/**
 * An empty list gives 0.
 */
fun getTotalTime(list: ArrayList<AppModel>): Long {
    var result: Long = 0
    for (a: AppModel in list) {
        result += a.millisUsed
    }
    return result
}

/**
 * The nullable cast yields null when nothing is stored; a stored object of another type would
 * throw ClassCastException.
 */
fun getOfflineStatsForType(offlineType: String): OfflineStats? {
    return App.app.memory.getObjectFromMemory(OfflineStats.getOfflineStatsMemoryKey(offlineType)) as OfflineStats?
}

/**
 * Replaces whatever was stored under the key for offlineType.
 */
fun saveOfflineStats(offlineType: String, finalList: List<AppModel>) {
    App.app.memory.saveObjectToMemory(OfflineStats(finalList), OfflineStats.getOfflineStatsMemoryKey(offlineType))

}

//combines duplicate packages of the offline list and subtracts the usage list from it, never going below zero
fun subtractUsageFromOfflineList(offlineList: ArrayList<AppModel>, usageList: List<AppModel>): List<AppModel> {

    val tmpOfflineList: MutableList<AppModel> = ArrayList()
    val seenPackageNames: HashSet<String> = HashSet()

    //create new offline list with duplicates combined
    for (app in offlineList) {

        // On a package's first occurrence an inner pass sums all its entries. Example: A 100 and A
        // 50 become one A with 150.
        if(!seenPackageNames.contains(app.packageName)) {

            val currentPackageName = app.packageName
            val currentAppName = app.appName
            var currentMillisUsed: Long = 0

            for (otherApp in offlineList) {

                if (currentPackageName.equals(otherApp.packageName))
                    currentMillisUsed += otherApp.millisUsed
            }

            tmpOfflineList.add(AppModel(currentAppName, currentPackageName, currentMillisUsed))
            seenPackageNames.add(currentPackageName)
        }
    }

    //subtract usage list
    for (app in tmpOfflineList) {

        // Usage entries for packages absent from the offline list are never visited.
        var otherAppsMillisUsed: Long = 0

        for (otherApp in usageList) {

            if (otherApp.packageName.equals(app.packageName)) {

                otherAppsMillisUsed += otherApp.millisUsed
            }

        }

        // Example: offline 150 minus usage 200 gives -50, clamped to 0; minus usage 40 gives 110.
        val difference = app.millisUsed - otherAppsMillisUsed

        if (difference >= 0) app.millisUsed = difference
        else app.millisUsed = 0
    }


    return tmpOfflineList
}

/**
 * Event-based usage for the window, sorted numerically, untrimmed, and recorded under offlineType.
 */
fun getAppsUsage(startTime: Calendar, endTime: Calendar, context: Context, offlineType: String): List<AppModel> {
    return getHourlyPreciseUsageStatisticsApps(startTime, endTime, context, offlineType, UsageStatisticsHelper.NO_LIMIT, SORT_BY_NUMERIC)
}
