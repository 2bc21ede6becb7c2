/*
 * Drives the app's background features under Robolectric: unlock broadcasts counted into the
 * database, the Sunday weekly report built from usage stats, the home-screen widget and its list,
 * push messages and the newsletter screen. Each test first moves the local clock with clockAt,
 * which replaces the JVM default time zone, and restoreZone puts the real zone back after every
 * test. Usage is fed by registering packages with install and adding resumed/paused pairs with
 * use. Results are read back through the unlock table, the notification shadow, widget views or
 * started intents, and main-looper work runs only when idle is called.
 */
package co.torrivik.screentime

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.fcm.MyFirebaseMessagingService
import co.torrivik.screentime.helpers.DBHelper
import co.torrivik.screentime.helpers.DateHelper
import co.torrivik.screentime.services.BackgroundService
import co.torrivik.screentime.services.BootCompletedIntentReceiver
import co.torrivik.screentime.services.WeeklyNotifyService
import co.torrivik.screentime.widget.ListViewWidgetService
import co.torrivik.screentime.widget.StayAwayWidgetProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

/** Unlock counting, weekly report, home-screen widget, push message, newsletter post. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {

    /**
     * The Robolectric application; every system service below is taken from it, so all tests share
     * its shadows within one run.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Captured before any test changes the default zone, so restoreZone can reinstate it.
     */
    private val realZone = TimeZone.getDefault()
    /**
     * One hour in milliseconds (3,600,000), used to place usage sessions relative to now.
     */
    private val hour = 60 * 60 * 1000L

    /**
     * clockAt replaces the process-wide default zone, so without this every later test would see a
     * shifted clock.
     */
    @After
    fun restoreZone() {
        TimeZone.setDefault(realZone)
    }

    /**
     * The app reads the phone's clock through Calendar: a zone is set whose wall clock shows
     * [dayOfWeek] (of this week) at [hourOfDay]:30 now.
     */
    private fun clockAt(dayOfWeek: Int, hourOfDay: Int) {
        // The offset is measured against this one instant, so local time equals the target exactly
        // at this moment and then runs on normally.
        val now = System.currentTimeMillis()
        val wall = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        wall.timeInMillis = now
        // Moves within the calendar's current week: if now is Thursday 08:10 UTC and the target is
        // Tuesday 10:30, the wall time lands two days earlier plus 2h20m.
        wall.set(Calendar.DAY_OF_WEEK, dayOfWeek)
        wall.set(Calendar.HOUR_OF_DAY, hourOfDay)
        wall.set(Calendar.MINUTE, 30)
        wall.set(Calendar.SECOND, 0)
        wall.set(Calendar.MILLISECOND, 0)
        // Offset = wall - now; in the example above that is -45h40m, and since a week is about
        // 6.0e8 ms the value always fits in an Int.
        TimeZone.setDefault(SimpleTimeZone((wall.timeInMillis - now).toInt(), "phone"))
    }

    /**
     * The main looper is paused, so posted broadcasts and handlers run only when this drains the
     * queue.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Opens the app's database, runs read with DBHelper as receiver and returns its result.
     */
    private fun <T> unlockTable(read: DBHelper.() -> T): T {
        val db = DBHelper(app)
        db.openDb()
        try {
            return db.read()
        } finally {
            // Closes the database even when read throws, so a failed assertion does not leave it
            // open for later tests.
            db.closeDb()
        }
    }

    /**
     * Registers a package with the shadow package manager so the app can find it and show a name
     * for it.
     */
    private fun install(packageName: String, label: String) {
        val info = PackageInfo()
        info.packageName = packageName
        info.applicationInfo = ApplicationInfo()
        info.applicationInfo!!.packageName = packageName
        info.applicationInfo!!.name = label
        // PackageManager labels come from nonLocalizedLabel when it is set, so the app shows
        // exactly this string.
        info.applicationInfo!!.nonLocalizedLabel = label
        shadowOf(app.packageManager).installPackage(info)
    }

    /** One foreground session of an app: resumed at [from], paused [length] ms later. */
    private fun use(packageName: String, from: Long, length: Long) {
        // Events go into the shadow usage stats, where the app's queries read them back.
        val usage = shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        usage.addEvent(packageName, from, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent(packageName, from + length, UsageEvents.Event.ACTIVITY_PAUSED)
    }

    /**
     * The shadow lets tests count and inspect posted notifications.
     */
    private fun notifications() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    // Each unlock is counted in the unlock table
    @Test
    fun unlockCounting() {
        // Matches threads named by the default executor thread factory, so threads started during
        // the test can be told apart from ones that already existed.
        fun poolThreads() = Thread.getAllStackTraces().keys.filter { it.isAlive && it.name.matches(Regex("pool-\\d+-thread-\\d+")) }
        val threadsBefore = poolThreads()
        clockAt(Calendar.TUESDAY, 10)
        // Starts the service with flags 0 and start id 1; it registers for the unlock broadcasts
        // sent below.
        Robolectric.buildService(BackgroundService::class.java).create().startCommand(0, 1)

        // Each broadcast is only delivered when idle runs the looper.
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        idle()
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        idle()

        val rows = unlockTable { get_log() }
        // Two unlocks in the same hour on the same day share one row whose count grows to 2.
        assertEquals(1, rows.size)
        assertEquals(DateHelper.formatDate(System.currentTimeMillis()), rows[0].timestamp)
        // clockAt set 10:30 local time, so the row's hour is 10.
        assertEquals(10, rows[0].hour)
        assertEquals(2, rows[0].count)
        // each broadcast restarts the background service; the thread that starts it ends after
        idleUntil { (poolThreads() - threadsBefore).isEmpty() }
    }

    // Unlock counting as the dashboard's unlock list reads it: a new hour or day starts a new row.
    @Test
    fun unlockRowsPerHourAndDay() {
        // Calling onReceive directly counts each unlock synchronously, with no looper step needed.
        val receiver = BootCompletedIntentReceiver()
        fun unlock() = receiver.onReceive(app, Intent(Intent.ACTION_USER_PRESENT))
        clockAt(Calendar.TUESDAY, 10)
        unlock()
        unlock()
        clockAt(Calendar.TUESDAY, 11)
        unlock()
        val tuesday = DateHelper.formatDate(System.currentTimeMillis())
        clockAt(Calendar.WEDNESDAY, 9)
        unlock()
        val wednesday = DateHelper.formatDate(System.currentTimeMillis())

        val hours = unlockTable { get_logByTodaySum(tuesday) }
        // Tuesday's hourly rows come newest first: 11 AM with 1 unlock, then 10 AM with the 2
        // unlocks at 10:30.
        assertEquals(listOf("11 AM" to 1, "10 AM" to 2), hours.map { it.timestamp to it.count })
        val week = DateHelper.getDateBeforeWeek()
        val days = unlockTable { get_logByDatsSum(week[6], week[0]) }
        // The daily sums add up each day's rows: Tuesday 2 + 1 = 3, Wednesday 1, with the later
        // day listed first.
        assertEquals(listOf(wednesday to 1, tuesday to 3), days.map { it.timestamp to it.count })
    }

    // The weekly report notification
    @Test
    fun weeklyReport() {
        // Runs AsyncTask work inline on the calling thread, so the report is built before the
        // assertions.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        clockAt(Calendar.SUNDAY, 13)
        val now = System.currentTimeMillis()
        install("com.example.alpha", "Alpha")
        // A one-hour session ending two hours ago, at 11:30 on Sunday.
        use("com.example.alpha", now - 3 * hour, hour)
        // A six-hour session about three days earlier; with the hour above the week holds 7 hours,
        // and 7 h / 7 days gives the expected 1 hour 0 minutes average.
        use("com.example.alpha", now - 75 * hour, 6 * hour)

        val service = Robolectric.buildService(WeeklyNotifyService::class.java).create().get()
        // onHandleWork is not public on the service, so it is reached through reflection.
        val onHandleWork = WeeklyNotifyService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
        onHandleWork.isAccessible = true
        // The "start" type schedules the report alarm, which is fired right after.
        onHandleWork.invoke(service, Intent().putExtra("type", "start"))
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Fires the alarm the service just scheduled; idle then runs what it triggers.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        idle()

        val report = notifications().getNotification(0)
        assertEquals("Weekly screen time report", report.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your average daily screen time this week: 1 hour 0 minutes",
            report.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Once a day: the next alarm that day posts nothing.
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        // A second firing on the same day must post nothing, so the report is shown only once that
        // day.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        idle()
        assertEquals(0, notifications().size())
    }

    // The weekly report is posted only on the report day (Sunday) from noon on.
    @Test
    fun weeklyReportOnlySundayFromNoon() {
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        val receiver = BootCompletedIntentReceiver()
        // Monday 13:30 is the wrong day and Sunday 11:30 is before noon; neither may post, and the
        // count must still be 0 after both.
        for ((day, hourOfDay) in listOf(Calendar.MONDAY to 13, Calendar.SUNDAY to 11)) {
            clockAt(day, hourOfDay)
            receiver.onReceive(app, Intent(BootCompletedIntentReceiver.ACTION_SCHEDULED_UPDATE))
            idle()
            assertEquals(0, notifications().size())
        }
        // At 12:30 on Sunday exactly one report is posted.
        clockAt(Calendar.SUNDAY, 12)
        receiver.onReceive(app, Intent(BootCompletedIntentReceiver.ACTION_SCHEDULED_UPDATE))
        idle()
        assertEquals(1, notifications().size())
    }

    // The home-screen widget
    @Test
    fun homeScreenWidget() {
        clockAt(Calendar.WEDNESDAY, 14)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Creates a widget instance of the provider with the widget layout; the returned id is
        // sent in the update broadcast.
        val id = widgets.createWidget(StayAwayWidgetProvider::class.java, R.layout.widget)

        val now = System.currentTimeMillis()
        val minute = 60 * 1000L
        listOf("Alpha" to 40, "Beta" to 30, "Gamma" to 20, "Delta" to 10).forEachIndexed { i, (name, minutes) ->
            install("com.example." + name.lowercase(), name)
            // Alpha, Beta, Gamma and Delta start 4, 3, 2 and 1 hours before 14:30 and run 40, 30,
            // 20 and 10 minutes, so every session ends before now, on the same day.
            use("com.example." + name.lowercase(), now - (4 - i) * hour, minutes * minute)
        }
        // A two-hour Alpha session three days ago counts toward the week but not toward today.
        use("com.example.alpha", now - 72 * hour, 2 * hour)

        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(ComponentName(app, StayAwayWidgetProvider::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        idle()

        val view = widgets.getViewFor(id)
        // Today's total is 40 + 30 + 20 + 10 = 100 minutes, shown as 1h 40m.
        assertEquals("Today: 1h 40m", view.findViewById<TextView>(R.id.tvTimeDay).text.toString())
        // The week adds the older 120 minutes: 100 + 120 = 220 minutes, shown as 3h 40m.
        assertEquals("Last 7 days: 3h 40m", view.findViewById<TextView>(R.id.tvTimeWeek).text.toString())

        val list = Intent(app, ListViewWidgetService::class.java)
        // Gets the list's RemoteViews factory from the widget service, as the launcher would.
        val rows = Robolectric.buildService(ListViewWidgetService::class.java, list).create().get().onGetViewFactory(list)
        rows.onCreate()
        // Loads the data; without this call the factory has no rows to report.
        rows.onDataSetChanged()
        val shown = (0 until rows.count).map {
            // Applying each RemoteViews into a FrameLayout inflates it so the row texts can be
            // read.
            val row = rows.getViewAt(it)!!.apply(app, FrameLayout(app))
            row.findViewById<TextView>(R.id.name).text.toString() + " " +
                row.findViewById<TextView>(R.id.usage).text.toString()
        }
        // Only three rows come back in descending order of today's use, so Delta's 10 minutes are
        // left out and Alpha shows only its 40 minutes from today.
        assertEquals(listOf("Alpha 40m", "Beta 30m", "Gamma 20m"), shown)

        view.findViewById<android.view.View>(R.id.widget).performClick()
        // A tap on the widget root must open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    // A push message, and the post it names opened from its notification
    @Test
    fun pushMessage() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // A new token is stored in app memory under "fcm_token".
        service.onNewToken("token-2")
        assertEquals("token-2", App.application.memory.getString("fcm_token"))

        val post = "http://localhost/newsletter/post-1"
        service.onMessageReceived(RemoteMessage("/topics/stayaway_newsletter",
            mapOf("news_post_url" to post, "title" to "New post", "message" to "Read it"), null))
        // A message with a news_post_url saves it under "post_url".
        assertEquals(post, App.application.memory.getString("post_url"))

        val shown = notifications().allNotifications.single()
        assertEquals("New post", shown.extras.getString(Notification.EXTRA_TITLE))
        // The notification's content intent must target NewsletterViewActivity.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(NewsletterViewActivity::class.java.name, tap.component!!.className)

        // Launching the screen with that same intent must load the message's post URL in its
        // WebView.
        val screen = Robolectric.buildActivity(NewsletterViewActivity::class.java, tap).setup().get()
        assertEquals(post, shadowOf(screen.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        // A push from outside the newsletter topic opens the app from its splash
        service.onMessageReceived(RemoteMessage("1234567890", mapOf("title" to "Hello", "message" to "Hi"), null))
        val other = notifications().allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Hello" }
        // Without the newsletter topic, the tap opens the splash screen instead.
        assertEquals(splash::class.java.name, shadowOf(other.contentIntent).savedIntent.component!!.className)
    }

    // The newsletter post screen
    @Test
    fun newsletterPost() {
        // An older stored post URL exists, so the test shows that the intent's extra takes
        // precedence over it.
        App.application.memory.saveString("post_url", "http://localhost/newsletter/older")
        val post = "http://localhost/newsletter/post-2"
        val screen = Robolectric.buildActivity(NewsletterViewActivity::class.java,
            Intent(app, NewsletterViewActivity::class.java).putExtra("news_post_url", post)).setup().get()
        assertEquals(post, shadowOf(screen.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
