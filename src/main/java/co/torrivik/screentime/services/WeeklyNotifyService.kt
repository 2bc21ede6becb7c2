/*
 * Runs queued work that schedules the repeating alarm behind BootCompletedIntentReceiver's
 * scheduled-update branch. Callers go through enqueueWork; JobIntentService then calls
 * onHandleWork on a background thread, which calls setAlarm.
 */
package co.torrivik.screentime.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.util.Log
import androidx.core.app.JobIntentService
import java.util.Calendar

class WeeklyNotifyService : JobIntentService() {

    private val mBinder = ServiceBinder()

    override fun onHandleWork(intent: Intent) {
        try {
            setAlarm()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onStopCurrentWork(): Boolean {
        return super.onStopCurrentWork()
    }



    private fun setAlarm() {
        try {


                val alarm = getSystemService(ALARM_SERVICE) as AlarmManager
                val alarmIntent = Intent(this, BootCompletedIntentReceiver::class.java)
                alarmIntent.action = BootCompletedIntentReceiver.ACTION_SCHEDULED_UPDATE

                // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 111 and
                // this intent before making a new one, so an alarm set by an earlier run stops
                // delivering.
                val pendingIntent = PendingIntent.getBroadcast(this, 111, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT)
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = System.currentTimeMillis()
                // The first trigger is one interval (15 minutes) from now.
                val firstTriggerAtMillis = calendar.timeInMillis + AlarmManager.INTERVAL_FIFTEEN_MINUTES

                Log.e(">>>>" , ">>>>>" + firstTriggerAtMillis)


                // RTC_WAKEUP wakes the device. Because the alarm is inexact, the system may shift
                // or batch deliveries around each 15-minute interval.
                alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTriggerAtMillis, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    override fun onCreate() {
        super.onCreate()

    }

    override fun onDestroy() {
        super.onDestroy()
    }


    inner class ServiceBinder : Binder() {
        internal val service: WeeklyNotifyService
            get() = this@WeeklyNotifyService
    }

    companion object {


        /**
         * JobIntentService expects the same job ID on every enqueue for this class.
         */
        private const val JOB_ID = 1

        fun enqueueWork(context: Context, work: Intent) {
            enqueueWork(context, WeeklyNotifyService::class.java, JOB_ID, work)
        }
    }
}
