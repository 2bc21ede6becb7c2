/*
 * Handles broadcasts in three ways: on unlock it writes a log entry through DBHelper, on
 * "CALL_FORBIDDEN" it brings up ForbidenActivity, and on the scheduled-update alarm it builds a
 * weekly usage notification. The weekly path runs from onReceive to getData, whose background task
 * sums the last seven days of usage day by day, and then to showNotification with the daily
 * average. A date string in App's memory is saved by onReceive and cleared by the task on failure,
 * so the notification goes out once per Sunday date. The screen-off branch only logs.
 */
package co.torrivik.screentime.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import co.torrivik.screentime.ForbidenActivity
import co.torrivik.screentime.R
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.ChartHelper
import co.torrivik.screentime.helpers.DBHelper
import co.torrivik.screentime.helpers.DateHelper
import co.torrivik.screentime.helpers.OnAsyncTaskStartedListener
import co.torrivik.screentime.helpers.PublicMethod
import co.torrivik.screentime.helpers.SORT_BY_NUMERIC
import co.torrivik.screentime.helpers.UsageStatisticsHelper
import co.torrivik.screentime.helpers.getHourlyPreciseUsageStatisticsApps
import co.torrivik.screentime.helpers.getTotalTime
import co.torrivik.screentime.helpers.startAsyncTask
import co.torrivik.screentime.models.AppModel
import co.torrivik.screentime.models.OfflineStats
import com.github.mikephil.charting.data.BarEntry
import java.util.Calendar

/**
 * Receives unlock, screen-off, "CALL_FORBIDDEN" and scheduled-update broadcasts. It also calls
 * Utils.restartBackgroundService on every broadcast before dispatching on the action.
 */
class BootCompletedIntentReceiver : BroadcastReceiver() {

    private var lifecycleRegistry: LifecycleOwner? = null

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(">>>", "Screen...." + intent.action)

        try {
            // Failures here are caught so the action dispatch below still runs on every broadcast.
            Utils.restartBackgroundService(context)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }


        if (intent.action.equals("CALL_FORBIDDEN")) {
            try {

                var forbidden = Intent(context, ForbidenActivity::class.java)
                // A BroadcastReceiver context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is
                // required for startActivity to succeed.
                forbidden.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                forbidden.action = Intent.ACTION_MAIN
                forbidden.addCategory(Intent.CATEGORY_LAUNCHER)
                context.startActivity(forbidden)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        else if (intent.action == Intent.ACTION_SCREEN_OFF) {
            Log.d(">>>", "Screen locked")
        } else if (intent.action == Intent.ACTION_USER_PRESENT) {

            // Each ACTION_USER_PRESENT broadcast calls add_log exactly once, between openDb and
            // closeDb.
            var dbHelper = DBHelper(context)
            dbHelper.openDb()
            dbHelper.add_log()
            dbHelper.closeDb()
            // some code when lock screen is closed
            Log.d(">>>", "Screen unlock")
        } else if (intent.action.equals(ACTION_SCHEDULED_UPDATE)) {
            Log.d(">>>", "Screen unlock" + ACTION_SCHEDULED_UPDATE)

            // The alarm fires about every 15 minutes. This limits work to Sunday afternoons.
            if (DateHelper.getCurrentDay() == Calendar.SUNDAY
                    && DateHelper.getCurrentHourOfDay() >= 12){
                // Once-per-date guard: the saved string is today's formatted date after a run, so
                // later alarms that day skip. It is saved only if getData itself returns without
                // throwing. Exceptions inside the task are caught there, and the task then clears
                // it again.
                if (App.application!!.memory!!.getString(App.WEEKLY_NOTIFY_TIME) != DateHelper.formatDate(
                        System.currentTimeMillis()
                    )) {
                    try {
                        getData(context);
                        App.application!!.memory!!.saveString(App.WEEKLY_NOTIFY_TIME, DateHelper.formatDate(
                            System.currentTimeMillis()
                        ))
                    }
                    catch (ex: Exception){
                        ex.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Posts a high-priority, auto-cancelling notification that shows the average, using the fixed
     * id 0. It then wakes the screen for up to 3 seconds if the screen is off.
     */
    fun showNotification(context: Context, averageUsage: Long) {
        val averageUsageText = DateHelper.getFormateTimeFromdMillisFull(averageUsage)

        var mNotifyBuilder = NotificationCompat.Builder(context);
        mNotifyBuilder.setSmallIcon(PublicMethod.getNotifySmall())
            .setChannelId ("stay_away_report")  // Channel ID
            .setContentTitle(context.getString(R.string.weekly_notification_title))
            .setContentText(String.format(context.getString(R.string.weekly_notification_details), averageUsageText))
            .setPriority(android.app.Notification.PRIORITY_MAX)
            .setTicker(context.getString(R.string.weekly_notification_title))
            .setAutoCancel(true)
            .setOngoing(false)
            .setColor(ContextCompat.getColor(context, R.color.Lightblue));

        mNotifyBuilder.setColor(ContextCompat.getColor(context, R.color.Lightblue));
        // The pattern means wait 1000 ms, then vibrate 1000 ms. It is set on both the builder and
        // the built notification's field.
        mNotifyBuilder.setVibrate(longArrayOf(1000, 1000));
        mNotifyBuilder.setLights(ContextCompat.getColor(context, R.color.Lightblue), 500, 500);

        val mNotification = mNotifyBuilder.build();
        mNotification.vibrate = longArrayOf(1000, 1000)


        val mNotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        // From API 26 a notification only posts to an existing channel, so this channel is created
        // before notify. Its id must stay equal to the one given to setChannelId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "stay_away_report"

            val channelName = context.getString(R.string.weekly_notification_title);

            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true)

            channel.enableVibration(true)
            channel.enableLights(true)
            // VISIBILITY_PRIVATE shows the notification on a secure lock screen but hides its text
            // there.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE)


            mNotificationManager.createNotificationChannel(channel)
        }


        // Because the id is always 0, each weekly notification replaces any earlier one still
        // showing.
        mNotificationManager.notify(0, mNotification /* Notification */)

        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

        //if screen is not already on, turn it on (get wake_lock)
        val isScreenOn: Boolean

        // isInteractive exists only from API 21. Older devices fall back to the deprecated
        // isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isScreenOn = powerManager.isInteractive
        } else {
            isScreenOn = powerManager.isScreenOn
        }

        if (!isScreenOn) {
            // ACQUIRE_CAUSES_WAKEUP makes the dim wake lock actually turn the screen on, rather
            // than only keep it on.
            val wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "myApp:notificationLock")
            // The timeout releases the lock by itself after 3000 ms, so no release call is needed.
            wakeLock.acquire(3000) //set your time in milliseconds
        }
    }
    /**
     * Computes each of the last seven days' total usage on a background task. It then either shows
     * the notification with the daily average or clears the once-per-date guard.
     */
    private fun getData(context : Context) {

        // These are written in doInBackground and read in onPostExecute. If an exception stops the
        // calculation, no notification is shown and the day's guard is cleared for a later alarm.
        var mTotalTimeMillis : Long =0

        // Set only by the catch in doInBackground. onPostExecute chooses between notifying and
        // clearing the guard from this flag.
        var failed = false

        var mMaxDayTimeSpentMillis = 0L;

        var mAverageDayTimeSpentMillis = 0L;

        startAsyncTask(object : OnAsyncTaskStartedListener {


            override fun onPreExecute() {
                super.onPreExecute()


            }

            override fun onProgressUpdate(items: String?) {
                super.onProgressUpdate(items)

            }

            override fun doInBackground(vararg items: String?) {
                super.doInBackground(*items)



                try {
                    var dataTotalList = ArrayList<Long>()
                    val graphEntries = ArrayList<BarEntry>()


                    var weekStartMinusHours = UsageStatisticsHelper.getMinusHourForPastSevenDays()
                    // Gives the week's top apps, capped at ChartHelper.NUMBER_OF_APPS_IN_CHART and
                    // sorted by SORT_BY_NUMERIC. Their order fixes the order of each day's stacked
                    // bar values.
                    val stats = getHourlyPreciseUsageStatisticsApps(
                        UsageStatisticsHelper.getCalendarOneWeek(
                            weekStartMinusHours,
                            "mostUsedStart"
                        ),
                        UsageStatisticsHelper.getCalendarOneWeek(
                            0,
                            "mostUsedEnd"
                        ),
                        context,
                        OfflineStats.OFFLINE_STATS_TYPE_CHART_MOST_USED_WEEK.toString(),
                        ChartHelper.NUMBER_OF_APPS_IN_CHART,
                        SORT_BY_NUMERIC
                    )

                    // Offsets step by 24 per day. For example, with i = 2 the window is from
                    // weekStartMinusHours - 48 to weekStartMinusHours - 72.
                    for (i in 0..6) {
                        val dayOffsetHours = if (i == 0) 0 else i * 24
                        val fromCal = UsageStatisticsHelper.getCalendarOneWeek(weekStartMinusHours - dayOffsetHours, "start")
                        val toCal = UsageStatisticsHelper.getCalendarOneWeek(weekStartMinusHours - dayOffsetHours - 24, "end")
                        // Each day passes its own type string, such as the daily-week type
                        // followed by "_3" for i = 3, so the seven days are requested separately.
                        val dayStats = getHourlyPreciseUsageStatisticsApps(
                            fromCal,
                            toCal,
                            context,
                            OfflineStats.OFFLINE_STATS_TYPE_CHART_DAILY_WEEK.toString() + "_" + i,
                            UsageStatisticsHelper.NO_LIMIT,
                            SORT_BY_NUMERIC
                        ) as ArrayList<AppModel>

                        // Adding at index size appends, so dataTotalList ends with exactly one
                        // total per loop pass, seven in all.
                        dataTotalList.add(dataTotalList.size, getTotalTime(dayStats));



                        // One zero per top app, so an app not used that day keeps 0 in its slot.
                        val values = ArrayList<Float>()
                        for (x in stats.indices) {
                            values.add(0f)
                        }
                        for (x in stats.indices) {
                            val statsItem = stats[x]
                            // Matched by packageName. The first match sets the slot and the break
                            // stops the inner search.
                            for (y in dayStats.indices) {
                                val dayStatsItem = dayStats[y]
                                if (statsItem.packageName.equals(dayStatsItem.packageName)) {
                                    // Converts milliseconds to hours, for example 5,400,000 ms /
                                    // 1000 / 60 / 60 = 1.5.
                                    values[x] = (dayStatsItem.millisUsed / 1000f / 60 / 60)
                                    break
                                }
                            }
                        }

                        // The x value is the day index i, and the float array gives one stacked
                        // segment per top app.
                        graphEntries.add(BarEntry(i.toFloat(), values.toFloatArray()))
                    }





                    // Sums all seven day totals and keeps the largest one.
                    for (dayTotalMillis in dataTotalList){

                        mTotalTimeMillis += dayTotalMillis;

                        if(mMaxDayTimeSpentMillis < dayTotalMillis){
                            mMaxDayTimeSpentMillis = dayTotalMillis;
                        }
                    }

                    // The list always holds seven entries, so the divisor is never zero. Long
                    // division truncates: a total of 7,200,000 ms gives 1,028,571 ms.
                    mAverageDayTimeSpentMillis = mTotalTimeMillis / dataTotalList.size;


                } catch (e: Exception) {
                    e.printStackTrace()
                    failed = true
                }

            }

            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)
                try {
                // Clearing the saved date lets a later alarm on the same Sunday retry the
                // calculation.
                if (failed) App.application!!.memory!!.saveString(App.WEEKLY_NOTIFY_TIME, "")
                else showNotification(context, mAverageDayTimeSpentMillis);

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })




    }


    companion object {
        /**
         * Must equal the action that WeeklyNotifyService puts on the alarm intent, or the
         * scheduled branch in onReceive never matches.
         */
        const val ACTION_SCHEDULED_UPDATE =
            "co.torrivik.screentime.SCHEDULED_UPDATE"
    }

}
