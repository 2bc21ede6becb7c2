/*
 * Drives the dashboard activity of a signed-in user under Robolectric and checks what it shows and
 * starts. signedInUser runs before each test: it registers a user on the rule's server, fills the
 * shared memory store, creates the unlock table and grants usage and accessibility access. Tests
 * then seed usage events and unlock rows through the helpers at the bottom, build MainActivity,
 * and read views, chart entries, dialogs, toasts, logs and started intents. Asynchronous work is
 * awaited with idleUntil or by idling the main looper, and the default time zone is restored after
 * each test.
 */
package co.torrivik.screentime

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.AppOpenManager
import co.torrivik.screentime.helpers.Constants
import co.torrivik.screentime.helpers.DBHelper
import co.torrivik.screentime.helpers.DateHelper
import co.torrivik.screentime.helpers.SORT_BY_NUMERIC
import co.torrivik.screentime.helpers.UsageStatisticsHelper
import co.torrivik.screentime.helpers.getHourlyPreciseUsageStatisticsApps
import co.torrivik.screentime.rest.ApiClient
import co.torrivik.screentime.services.MyAccessibility
import com.android.billingclient.api.PaidPurchaseFlow
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarEntry
import com.google.firebase.messaging.FirebaseMessaging
import com.kochava.base.Tracker
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.TimeZone

/** The dashboard (MainActivity) of a signed-in user: usage and unlocks, newsletter, drawer links, Get Pro and ads. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    /**
     * Supplies the server that register and the purchase checks reach; tests read its store to see
     * what the app sent.
     */
    @get:Rule
    val rule = ServerRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the store of the current App.application and not one captured
     * when the test object was built.
     */
    private val memory get() = App.application.memory
    private lateinit var userId: String
    /**
     * Captured when the test object is built, before signedInUser changes the default, so
     * restoreZone can put it back.
     */
    private val savedZone = TimeZone.getDefault()
    private val minute = 60_000L
    private val hour = 60 * minute
    private val day = 24 * hour

    @Before
    fun signedInUser() {
        // Local time about noon, so "today" has room for the sessions whatever the hour here.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // The offset is chosen so UTC plus offset lands on 12. For example, at 20:00 UTC it gives
        // "GMT-08:00", and at 03:00 UTC it gives "GMT+09:00". The %+03d format keeps the sign and
        // two digits.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)))

        // Static state shared across tests is reset here. The empty plan list also matters: the
        // Get Pro tests wait for it to fill.
        App.isProPopupShowed = false
        co.torrivik.screentime.helpers.alertDialog = null
        Constants.skuDetailsListApp = ArrayList()

        // Runs synchronously against the rule's server. The id of the first returned record
        // becomes the user id that later server checks look up.
        val reply = ApiClient.getSbAppInterface().register(
            mapOf("type" to "custom", "email" to EMAIL, "password" to "secret1", "fname" to "Dana", "sub_news" to "0")
        ).execute().body()!!
        userId = reply.data[0].id
        memory.saveString(App.USER_EMAIL, EMAIL)
        memory.saveString(App.USER_ID, userId)
        memory.saveString(App.USER_NAME, "Dana")
        memory.saveString(PinActivity.PIN_MEMORY_KEY, "1234")
        // The newsletter offer was shown today (the newsletter test clears this).
        memory.saveString("lastTimeNewsSubDialogDisplayed", System.currentTimeMillis().toString())

        // The unlock table exists, as the splash opened it before the dashboard.
        DBHelper(app).apply { openDb(); closeDb() }
        // Usage access and accessibility granted, as after the intro.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED
        )
        // Accessibility counts as on only when the global flag is set and the service component is
        // in the enabled list, so both are written.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, MyAccessibility::class.java).flattenToString()
        )
    }

    @After
    fun restoreZone() {
        // setDefault is process-wide, so without this the shifted zone would leak into later
        // tests.
        TimeZone.setDefault(savedZone)
    }

    // ---- usage and unlocks -----------------------------------------------------------------

    @Test
    fun dashboardShowsTodayWeekAndMonthFromUsageEventsAndUnlocks() {
        val today = midnight()
        // Each app gets one session, starting at 01:05 for index 0, 02:05 for index 1, and so on.
        // That places the sessions in hourly bars 1 to 5 of today.
        listOf("Alpha" to 50, "Bravo" to 30, "Charlie" to 20, "Delta" to 10, "Echo" to 5).forEachIndexed { i, (name, minutes) ->
            install(name)
            session(name, today + (i + 1) * hour + 5 * minute, minutes)
        }
        // These older sessions fall only inside the wider windows. Alpha's is in the 7-day and
        // 30-day windows; Bravo's is only in the 30-day window.
        session("Alpha", today - 3 * day + 10 * hour + 5 * minute, 60)
        session("Bravo", today - 20 * day + 10 * hour + 5 * minute, 120)
        unlocks(today, 9, 3)
        unlocks(today, 10, 2)
        unlocks(today - 2 * day, 8, 4)
        // Ten days back, this row counts only in the 30-day view.
        unlocks(today - 10 * day, 7, 6)

        val a = dashboard()
        idleUntil { a.view<View>(R.id.chart).isShown && a.view<View>(R.id.chart_unlock).isShown }

        // Today: 115 minutes, 31 % of 6 h, yellow from 1 h.
        assertEquals("1h 55m", a.text(R.id.tvTotalTime))
        // 115 / 360 = 31.9, shown as 31. Yellow because 1h ≤ 115 minutes < 2h.
        assertProgress(a, 31, Color.YELLOW)
        // Only four rows are shown until "show more" is pressed, so Echo is missing here.
        assertEquals(listOf("Alpha 50m", "Bravo 30m", "Charlie 20m", "Delta 10m"), rows(a, R.id.recycler, R.id.name))
        assertEquals(View.VISIBLE, a.view<View>(R.id.btn_show_more).visibility)
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), rows(a, R.id.recyclerChartApps, R.id.name))
        assertEquals(listOf("50m", "30m", "20m"), rows(a, R.id.recyclerChartApps, R.id.usage))
        // One stacked bar per hour, one segment (in hours) per top-3 app.
        val bars = entries(a.view(R.id.chart))
        // Alpha's session at 01:05 lands at index 1, so index h is hour h of today.
        assertEquals(25, bars.size)
        assertStack(floatArrayOf(50 / 60f, 0f, 0f), bars[1])
        assertStack(floatArrayOf(0f, 30 / 60f, 0f), bars[2])
        assertStack(floatArrayOf(0f, 0f, 20 / 60f), bars[3])
        // Delta is not among the top three apps, so its bar at hour 4 has only zero segments.
        assertStack(floatArrayOf(0f, 0f, 0f), bars[4])
        // Unlocks of today per hour.
        assertEquals("Total Unlock: 5", a.text(R.id.lblInfounlock))
        assertEquals(listOf(3f, 2f), entries(a.view(R.id.chart_unlock)).slice(9..10).map { it.y })
        // Hours are listed newest first. The counts 2 and 3 come from the rows seeded for hours 10
        // and 9.
        assertEquals(listOf("10 AM", "09 AM"), rows(a, R.id.recyclerChart_unlock, R.id.tvDate))
        assertEquals(listOf("Unlock: 2", "Unlock: 3"), rows(a, R.id.recyclerChart_unlock, R.id.tvCount))

        a.view<View>(R.id.btn_show_more).performClick()
        idleUntil { a.view<View>(R.id.chart).isShown && a.view<View>(R.id.chart_unlock).isShown }
        assertEquals(5, rows(a, R.id.recycler, R.id.name).size)
        assertEquals(View.GONE, a.view<View>(R.id.btn_show_more).visibility)

        // 7 days: 175 minutes, 25 minutes a day, green below 7 h.
        a.view<View>(R.id.tvIntervalWeek).performClick()
        idleUntil { a.view<View>(R.id.chart).isShown && a.view<View>(R.id.chart_unlock).isShown }
        // 115 minutes today plus Alpha's 60 minutes three days ago = 175 minutes. The average is
        // 175 / 7 = 25.
        assertEquals("2h 55m", a.text(R.id.tvTotalTime))
        assertEquals("25m", a.text(R.id.tvAverageTime))
        // The scale is seven times 6 h (2520 minutes): 175 / 2520 = 6.9, shown as 6.
        assertProgress(a, 6, Color.GREEN)
        // Alpha totals 50 + 60 minutes.
        assertEquals("Alpha 1h 50m", rows(a, R.id.recycler, R.id.name)[0])
        // The last of the seven bars (index 6) is today.
        assertStack(floatArrayOf(50 / 60f, 30 / 60f, 20 / 60f), entries(a.view(R.id.chart))[6])
        // Index 3 is three days before today, holding Alpha's one hour.
        assertStack(floatArrayOf(1f, 0f, 0f), entries(a.view(R.id.chart))[3])
        assertEquals("Total Unlock: 9", a.text(R.id.lblInfounlock))
        // Today's 5 unlocks plus 4 from two days ago give 9. The row ten days back is outside this
        // window.
        assertEquals(listOf("Unlock: 5", "Unlock: 4"), rows(a, R.id.recyclerChart_unlock, R.id.tvCount))

        // 30 days: 295 minutes, 9 m 50 s a day shown as 9m.
        a.view<View>(R.id.tvIntervalMonth).performClick()
        idleUntil { a.view<View>(R.id.chart).isShown && a.view<View>(R.id.chart_unlock).isShown }
        // 175 minutes plus Bravo's 120 minutes twenty days ago = 295 minutes. The average is 295 /
        // 30 = 9.83, cut to 9.
        assertEquals("4h 55m", a.text(R.id.tvTotalTime))
        assertEquals("9m", a.text(R.id.tvAverageTime))
        // The scale is 30 × 360 = 10800 minutes: 295 / 10800 = 2.7, shown as 2.
        assertProgress(a, 2, Color.GREEN)
        assertEquals("Bravo 2h 30m", rows(a, R.id.recycler, R.id.name)[0])
        // Ranked by 30-day time: Bravo 150 minutes, Alpha 110, Charlie 20.
        assertEquals(listOf("Bravo", "Alpha", "Charlie"), rows(a, R.id.recyclerChartApps, R.id.name))
        // With today at index 29, twenty days back is index 9. Bravo is now first in the stack.
        assertStack(floatArrayOf(2f, 0f, 0f), entries(a.view(R.id.chart))[9])
        assertEquals("Total Unlock: 15", a.text(R.id.lblInfounlock))
        assertEquals(listOf("Unlock: 5", "Unlock: 4", "Unlock: 6"), rows(a, R.id.recyclerChart_unlock, R.id.tvCount))
    }

    /** Time is counted from a resume to the next pause, inside the window only. */
    @Test
    fun usageTotalsSumSessionsAndCountOnlyPairsInsideTheWindow() {
        // The window is the last two hours up to now.
        val end = Calendar.getInstance()
        val start = (end.clone() as Calendar).apply { add(Calendar.HOUR_OF_DAY, -2) }
        val t0 = start.timeInMillis
        listOf("Alpha", "Bravo", "Charlie").forEach { install(it) }
        // The resume falls before the window opens and the pause at t0 + 20 minutes falls inside,
        // so the whole session adds nothing.
        session("Alpha", t0 - 10 * minute, 30)           // in foreground across the window start
        session("Bravo", t0 + 30 * minute, 10)           // two sessions
        session("Bravo", t0 + 50 * minute, 15)
        event("Charlie", end.timeInMillis - 5 * minute, UsageEvents.Event.ACTIVITY_RESUMED) // still in front

        // The helper is called directly, without a limit on the number of apps, and sorted by time
        // used.
        val apps = getHourlyPreciseUsageStatisticsApps(
            start, end, app, "rule_test", UsageStatisticsHelper.NO_LIMIT, SORT_BY_NUMERIC
        )

        // As the helper documents: a pause whose resume came before the start, and a resume
        // with no pause yet, add no time.
        assertEquals(
            listOf(pkg("Bravo") to 25 * minute, pkg("Alpha") to 0L, pkg("Charlie") to 0L).toSet(),
            apps.map { it.packageName to it.millisUsed }.toSet()
        )
        // Sets ignore order, which is not fixed among the zero-time apps; only the first place is
        // checked.
        assertEquals(pkg("Bravo"), apps[0].packageName)
    }

    /** The colour of today's bar turns yellow at 1 h and red at 2 h; 6 h fill it. */
    @Test
    fun todaysProgressColourFollowsTheHours() {
        val a = dashboard()
        // The bar is fed minutes directly. 59 / 360 = 16.4, shown as 16.
        a.setupProgressBar(59 * minute)
        assertProgress(a, 16, Color.GREEN)
        // Still 16 %, but 60 minutes reaches the yellow step.
        a.setupProgressBar(60 * minute)
        assertProgress(a, 16, Color.YELLOW)
        a.setupProgressBar(120 * minute)
        assertProgress(a, 33, Color.RED)
        // 480 minutes is past the 360-minute full bar; it shows 100.
        a.setupProgressBar(8 * hour)
        assertProgress(a, 100, Color.RED)
    }

    // ---- newsletter ------------------------------------------------------------------------

    @Test
    fun newsletterDialogSubscribesOnServerAndToTheTopic() {
        // Clearing the last-shown time makes the dashboard offer the newsletter when it opens.
        memory.saveString("lastTimeNewsSubDialogDisplayed", null)
        dashboard()

        val dialog = co.torrivik.screentime.helpers.alertDialog!!
        assertEquals("Newsletter Subscription", dialog.findViewById<TextView>(R.id.dialog_title).text.toString())
        assertFalse(FirebaseMessaging.getInstance().subscribedTopics.contains(TOPIC))
        dialog.findViewById<Button>(R.id.btn_subscribe).performClick()
        // The stored flag is set once the subscription finishes; only then are the server record
        // and topic checked.
        idleUntil { memory.getBoolean("isSubToNewsLetter") }

        assertEquals("1", rule.server.store.findById(userId).subNewsStatus)
        assertTrue(FirebaseMessaging.getInstance().subscribedTopics.contains(TOPIC))
    }

    // ---- drawer links ----------------------------------------------------------------------

    @Test
    fun drawerLinksOpenTheirPagesAndShare() {
        val a = dashboard()
        // Clicks a link and returns the intent it started, which also takes it off the
        // started-activity queue.
        fun open(id: Int): Intent {
            a.view<View>(id).performClick()
            return shadowOf(a).nextStartedActivity
        }
        mapOf(
            R.id.nav_privacy to Constants.privacyPolicy, R.id.nav_rateus to Constants.appLink,
            R.id.nav_blog to Constants.blog, R.id.tv_fb to Constants.facebook,
            R.id.textViewIns to Constants.instagram, R.id.tv_twitter to Constants.twitter,
            R.id.tv_linkin to Constants.linkedIn
        ).forEach { (id, url) ->
            val intent = open(id)
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        val share = open(R.id.nav_share)
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(Constants.appLink))
    }

    // ---- Get Pro ---------------------------------------------------------------------------

    @Test
    fun getProShowsStorePlansAndTheUnpaidStoreUnlocksNothing() {
        val a = dashboard()
        // The plan list was emptied in setup, so waiting for entries means the store's plans have
        // loaded.
        idleUntil { Constants.skuDetailsListApp.isNotEmpty() }
        val plans = openPlans(a)
        assertEquals(
            listOf("$9.99 - Pro, 3 months", "$14.99 - Pro, 6 months", "$19.99 - Pro, 1 year"),
            (0 until plans.childCount).map { (plans.getChildAt(it) as RadioButton).text.toString() }
        )
        buy(plans, 0)
        // Without the paid-flow shadow, the store cancels the purchase, so nothing is unlocked.
        idleUntil { ShadowToast.getTextOfLatestToast() == "payment canceled" }
        assertEquals(View.VISIBLE, a.view<View>(R.id.btn_get_pro).visibility)
        assertFalse(memory.getBoolean(App.IS_SUBCRIBED))
    }

    @Test
    @Config(shadows = [PaidPurchaseFlow::class])
    fun aPaidPurchaseIsAcknowledgedVerifiedTrackedAndHidesGetPro() {
        val a = dashboard()
        val getPro = a.view<View>(R.id.btn_get_pro)
        idleUntil { Constants.skuDetailsListApp.isNotEmpty() }
        // Events already tracked are counted first, so only events raised by this purchase are
        // searched.
        val tracked = Tracker.getEvents().size
        buy(openPlans(a), 1)
        idleUntil { Tracker.getEvents().drop(tracked).any { it.name == "6_months" } }

        val event = Tracker.getEvents().last { it.name == "6_months" }
        assertEquals(6, event.type)
        // The tracked price is 15.0, while the plan is shown as $14.99.
        assertEquals(15.0, event.price!!, 0.0)
        val token = JSONObject(event.receiptData).getString("purchaseToken")
        // The token from the tracked receipt is looked up on the server, to check the purchase was
        // recorded for this user.
        assertEquals(userId, rule.server.store.purchaseOwner(token))
        assertEquals(View.INVISIBLE, getPro.visibility)
        assertTrue(memory.getBoolean(App.IS_SUBCRIBED))

        // A subscriber is told the plan.
        getPro.performClick()
        // Once subscribed, the button no longer opens the plans; it shows a toast naming the plan
        // instead.
        assertEquals(a.getString(R.string.subscribed_six_months), ShadowToast.getTextOfLatestToast())
    }

    /**
     * The first dialog is a confirmation; its positive button opens a second dialog holding the
     * radio group of plans.
     */
    private fun openPlans(a: MainActivity): RadioGroup {
        a.view<View>(R.id.btn_get_pro).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        return ShadowDialog.getLatestDialog().findViewById(R.id.rd_grp)
    }

    /**
     * Selects the plan and presses continue on the same dialog's root view; the store flow runs on
     * the looper.
     */
    private fun buy(plans: RadioGroup, index: Int) {
        plans.getChildAt(index).performClick()
        (plans.rootView.findViewById<Button>(R.id.btn_continue)).performClick()
        idle()
    }

    // ---- ads -------------------------------------------------------------------------------

    @Test
    fun appOpenAdIsShownOnTheFirstDashboardResumeOnly() {
        // A controller is kept so the same activity can be paused and resumed.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertEquals(listOf("app open ad shown", "app open ad dismissed"), appOpenLog())

        controller.pause().resume()
        idle()
        // Still two lines after the resume, so no second ad was shown.
        assertEquals(2, appOpenLog().size)
    }

    @Test
    fun interstitialPlaysBeforeEachFeatureOnceThenTheScreenOpens() {
        val a = dashboard()
        listOf(
            R.id.menu_applimit to AppLimitsActivity::class.java,
            R.id.menu_appallowed to AlwaysAllowedActivity::class.java,
            R.id.menu_downtime to DowntimeActivity::class.java
        ).forEachIndexed { i, (menu, screen) ->
            a.view<View>(menu).performClick()
            // No screen is started at the click; it waits until the ad is dismissed.
            assertNull(shadowOf(a).nextStartedActivity) // the ad comes first
            idle()
            // The dismissal count rises by one per feature: 1, 2, 3.
            assertEquals(i + 1, ShadowLog.getLogsForTag(a.TAG).count { it.msg == "Ad was dismissed." })
            assertEquals(screen.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
        // Once per feature: the second time the screen opens at once.
        a.view<View>(R.id.menu_applimit).performClick()
        // No idle is needed here: the feature's ad has already played, so the click starts the
        // screen at once.
        assertEquals(AppLimitsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    // ---- helpers ---------------------------------------------------------------------------

    private fun dashboard(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Only log lines starting with "app open ad" are kept, so other messages under that tag do not
     * change the counts.
     */
    private fun appOpenLog() = ShadowLog.getLogsForTag(AppOpenManager.TAG).map { it.msg }.filter { it.startsWith("app open ad") }

    private fun <T : View> MainActivity.view(id: Int): T = findViewById(id)

    private fun MainActivity.text(id: Int) = view<TextView>(id).text.toString()

    /**
     * For example, "Alpha" becomes "com.example.alpha".
     */
    private fun pkg(name: String) = "com.example." + name.toLowerCase()

    /**
     * Gives the package a label and an icon, which the usage lists show for each app.
     */
    private fun install(name: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg(name)
            applicationInfo = ApplicationInfo().apply { packageName = pkg(name); nonLocalizedLabel = name }
        })
        shadowOf(app.packageManager).setApplicationIcon(pkg(name), ColorDrawable(Color.BLUE))
    }

    private fun event(name: String, time: Long, type: Int) =
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(pkg(name), time, type)

    /**
     * Adds a resume at from and a pause minutes later, the pair the usage helpers count as one
     * session.
     */
    private fun session(name: String, from: Long, minutes: Int) {
        event(name, from, UsageEvents.Event.ACTIVITY_RESUMED)
        event(name, from + minutes * minute, UsageEvents.Event.ACTIVITY_PAUSED)
    }

    /**
     * Local midnight in the shifted zone, so the setup's noon leaves about twelve hours of today
     * on either side.
     */
    private fun midnight() = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** A row of the unlock table, as the background service writes it. */
    private fun unlocks(dayStart: Long, hourOfDay: Int, count: Int) {
        val db = DBHelper(app)
        db.openDb()
        db.database!!.insert("counter", null, ContentValues().apply {
            // Dated at noon of that day so the formatted date falls on that day. The hour column
            // carries the hour the chart uses.
            put("timestamp", DateHelper.formatDate(dayStart + 12 * hour)); put("hour", hourOfDay); put("count", count)
        })
        db.closeDb()
    }

    /** Texts of the given view in each row the list shows. */
    private fun rows(a: MainActivity, list: Int, field: Int): List<String> {
        val rv = a.view<RecyclerView>(list)
        // Exact width and unspecified height make the list lay out every item, so childCount
        // covers all rows and not only those on screen.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        rv.layout(0, 0, rv.measuredWidth, rv.measuredHeight)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(field).text.toString() }
    }

    /** The bars the chart was given (the chart stand-in keeps them). */
    private fun entries(chart: BarChart): List<BarEntry> {
        // The data is read from the chart's private mData field by reflection. A single data set
        // is expected.
        val data = BarChart::class.java.getDeclaredField("mData").apply { isAccessible = true }.get(chart) as BarData
        val set = data.dataSets.single()
        return (0 until set.entryCount).map { set.getEntryForIndex(it) }
    }

    private fun assertStack(expected: FloatArray, bar: BarEntry) {
        assertEquals(expected.size, bar.yVals.size)
        // Segments are in hours, so a tolerance of 0.001 absorbs float rounding such as 50/60.
        expected.indices.forEach { assertEquals(expected[it], bar.yVals[it], 0.001f) }
    }

    private fun assertProgress(a: MainActivity, percent: Int, colour: Int) {
        val bar = a.view<ProgressBar>(R.id.progressBar)
        assertEquals(percent, bar.progress)
        // The colour is read from the tint list's default colour.
        assertEquals(colour, bar.progressTintList!!.defaultColor)
    }

    companion object {
        const val EMAIL = "dana@example.com"
        const val TOPIC = "stayaway_newsletter"
    }
}
