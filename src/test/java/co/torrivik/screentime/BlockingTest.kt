/*
 * Each test saves limits, downtime hours or always-allowed apps into App.application.memory, feeds
 * usage stats with used, starts the accessibility service with startService and hands it window
 * events built by windowOf. A block shows up as one GLOBAL_ACTION_BACK in the shadow's action list
 * and, after two seconds of main-looper time, as an intent for ForbidenActivity, which
 * forbiddenScreen checks and consumes. setUp clears the service's static state before each test. A
 * test that changes downtime on a running service calls markFlagSoDataGetsRefreshedNow afterwards.
 */
package co.torrivik.screentime

import android.accessibilityservice.AccessibilityService
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.retrieveAutoCheckAppsState
import co.torrivik.screentime.helpers.saveAutoCheckAppsStateLocally
import co.torrivik.screentime.models.AppModel
import co.torrivik.screentime.models.AutoCheckApp
import co.torrivik.screentime.services.MyAccessibility
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowUsageStatsManager
import java.time.Duration
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * The accessibility service sends an app back and opens the Forbidden screen when the app
 * is over its limit, or outside the allowed list during downtime. Local time is steered through
 * the default time zone, which the service's Calendar arithmetic reads.
 */
@RunWith(RobolectricTestRunner::class)
class BlockingTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads App.application as it is at that moment.
     */
    private val memory get() = App.application.memory
    /**
     * Captured before any clockAt call so restoreZone can put it back.
     */
    private val zone = TimeZone.getDefault()
    private val game = "com.example.game"
    private val reader = "com.example.reader"

    @Before
    fun setUp() {
        // Static state of the service that other tests may have left behind.
        MyAccessibility.tempAllowedApplication = null
        // Asks the service to reload its stored data on the next event instead of using values
        // cached by an earlier test.
        MyAccessibility.markFlagSoDataGetsRefreshedNow()
        installLauncherApp(game, "Game")
        installLauncherApp(reader, "Reader")
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun appOverItsLimitIsSentBackToTheForbiddenScreen() {
        clockAt(15)
        // A Game limit of 30 minutes, against 40 minutes of use below.
        memory.saveListToMemory(listOf(AppModel("Game", game, 0, 30)), AppModel.APPS_LIMITS_LIST_MEMORY_KEY)
        used(game, TimeUnit.MINUTES.toMillis(40))
        val service = startService()

        deliver(service, game)

        // Exactly one back action is performed, pushing the game out of the foreground.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        val forbidden = forbiddenScreen(AppModel.FORBIDEN_CAUSE_APP_LIMIT)
        val screen = Robolectric.buildActivity(ForbidenActivity::class.java, forbidden).setup().get()
        // The screen built from that intent shows the app-limit text and the app's label.
        assertEquals(app.getString(R.string.act_forbiden_app_limit), screen.findViewById<TextView>(R.id.tvForbidenDescription).text.toString())
        assertEquals("Game", screen.findViewById<TextView>(R.id.tvAppName).text.toString())
    }

    @Test
    fun limitCountsTheStatsTimePlusTheAutoCheckSeconds() {
        clockAt(15)
        memory.saveListToMemory(listOf(AppModel("Game", game, 0, 45)), AppModel.APPS_LIMITS_LIST_MEMORY_KEY)
        used(game, TimeUnit.MINUTES.toMillis(40))
        val service = startService()

        // 40 min of stats + 2 min counted < 45 min
        saveAutoCheckAppsStateLocally(app, arrayListOf(AutoCheckApp(game, TimeUnit.MINUTES.toMillis(2))))
        service.onAccessibilityEvent(windowOf(game))
        assertTrue(shadowOf(service).globalActionsPerformed.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)

        // 40 min of stats + 5 min counted reaches 45 min; the counted entry is then due for removal
        saveAutoCheckAppsStateLocally(app, arrayListOf(AutoCheckApp(game, TimeUnit.MINUTES.toMillis(5))))
        service.onAccessibilityEvent(windowOf(game))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        forbiddenScreen(AppModel.FORBIDEN_CAUSE_APP_LIMIT)
        // The counted entry's removal time lies in the future, so it stays stored for now.
        assertTrue(retrieveAutoCheckAppsState(app).single().removeStartTime > System.currentTimeMillis())
    }

    @Test
    fun secondsCountedInAnEndedSessionAreNotAddedToItsStatsAgain() {
        clockAt(15)
        memory.saveListToMemory(listOf(AppModel("Game", game, 0, 45)), AppModel.APPS_LIMITS_LIST_MEMORY_KEY)
        // a 40-minute session, 5 minutes of it counted while it ran; it has ended: the stats hold it
        used(game, TimeUnit.MINUTES.toMillis(40))
        val service = startService()
        saveAutoCheckAppsStateLocally(app, arrayListOf(AutoCheckApp(game, TimeUnit.MINUTES.toMillis(5))))

        // Switching to the reader leaves the game and lets the service run its auto-check.
        service.onAccessibilityEvent(windowOf(reader))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // the auto-check runs
        service.onAccessibilityEvent(windowOf(game))
        // Only the 40 stats minutes count, below the 45-minute limit; adding the 5 counted minutes
        // again would reach 45 and block, as in the previous test.
        assertTrue(shadowOf(service).globalActionsPerformed.isEmpty())
    }

    @Test
    fun sameDayWindowsHoldOnlyBetweenTheirHours() {
        val service = startService()
        // Each case gives a window plus an hour outside it and one inside: 7:30 is before 8–11 and
        // 9:30 within it; 9:30 is before 14–18 and 15:30 within it.
        for ((window, outside, inside) in listOf(Triple(8 to 11, 7, 9), Triple(14 to 18, 9, 15))) {
            downtime(window.first, window.second)
            MyAccessibility.markFlagSoDataGetsRefreshedNow()
            // The count carries over between cases, so each case checks only its own increase.
            val before = shadowOf(service).globalActionsPerformed.size
            clockAt(outside)
            service.onAccessibilityEvent(windowOf(game))
            // Outside the window the game is let through, with no back action.
            assertEquals(before, shadowOf(service).globalActionsPerformed.size)
            clockAt(inside)
            service.onAccessibilityEvent(windowOf(game))
            assertEquals(before + 1, shadowOf(service).globalActionsPerformed.size)
            // Also consumes the started activity, so the next case starts with none pending.
            forbiddenScreen(AppModel.FORBIDEN_CAUSE_DOWNTIME)
        }
    }

    @Test
    fun duringDowntimeOnlyAlwaysAllowedAppsPass() {
        // A window from 22:00 to 7:00, which crosses midnight.
        downtime(22, 7)
        memory.saveListToMemory(listOf(AppModel("Reader", reader)), AppModel.ALWAYS_ALLOWED_APPS_LIST_MEMORY_KEY)
        clockAt(23)
        val service = startService()

        // The reader is on the always-allowed list, so at 23:30 it gets no back action and no
        // screen.
        service.onAccessibilityEvent(windowOf(reader))
        assertTrue(shadowOf(service).globalActionsPerformed.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)

        deliver(service, game)
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        forbiddenScreen(AppModel.FORBIDEN_CAUSE_DOWNTIME)
    }

    @Test
    fun downtimeWindowAcrossMidnightHoldsInTheMorningButNotAtNoon() {
        downtime(22, 7)
        // 6:30 lies in the part of the 22–7 window after midnight.
        clockAt(6)
        val service = startService()

        service.onAccessibilityEvent(windowOf(game))
        assertEquals(1, shadowOf(service).globalActionsPerformed.size)
        forbiddenScreen(AppModel.FORBIDEN_CAUSE_DOWNTIME)

        clockAt(12)
        service.onAccessibilityEvent(windowOf(game))
        // At 12:30 the count stays at 1: no new back action and no screen.
        assertEquals(1, shadowOf(service).globalActionsPerformed.size)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    private fun forbiddenScreen(cause: Int): Intent {
        // the screen opens two seconds after the back action
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Taking the started intent removes it, so a later check sees only newer starts.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ForbidenActivity::class.java.name, intent.component!!.className)
        assertEquals(game, intent.getStringExtra(AppModel.APP_PACKAGE_NAME))
        // A default of -1 makes a missing cause extra fail the check.
        assertEquals(cause, intent.getIntExtra(AppModel.FORBIDEN_CAUSE, -1))
        return intent
    }

    private fun startService(): MyAccessibility {
        // Creates the service and runs its onCreate.
        val service = Robolectric.setupService(MyAccessibility::class.java)
        // onCreate runs the auto-check once on a thread of its own: let it finish first.
        (MyAccessibility::class.java.getDeclaredField("autoCheckThread").apply { isAccessible = true }
            .get(service) as Thread?)?.join()
        return service
    }

    /** Delivers [pkg]'s window event; the service hands it back at once, holding no thread. */
    private fun deliver(service: MyAccessibility, pkg: String) {
        val start = System.nanoTime()
        service.onAccessibilityEvent(windowOf(pkg))
        // Fails if handling the event took a second or more of wall time.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(1))
    }

    private fun windowOf(pkg: String): AccessibilityEvent {
        val event = AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        event.packageName = pkg
        // Gives the event a non-null source node for the service to read.
        Shadow.extract<ShadowAccessibilityRecord>(event).setSourceNode(AccessibilityNodeInfo())
        return event
    }

    private fun downtime(startHour: Int, endHour: Int) {
        memory.saveInt(App.DOWNTIME_START_MEMORY_KEY, startHour)
        // Minutes are 0, so the window runs from startHour:00 to endHour:00.
        memory.saveInt(App.DOWNTIME_MM_START_MEMORY_KEY, 0)
        memory.saveInt(App.DOWNTIME_END_MEMORY_KEY, endHour)
        memory.saveInt(App.DOWNTIME_MM_END_MEMORY_KEY, 0)
    }

    /** Makes the local time hour:30 now. */
    private fun clockAt(hour: Int) {
        val day = TimeUnit.DAYS.toMillis(1)
        // Offset is the gap between the target time of day and the current UTC time of day, taken
        // modulo a day: at 20:00 UTC with target 15:30 that is -16,200,000 ms mod 86,400,000 =
        // 70,200,000 ms.
        var offset = Math.floorMod(TimeUnit.MINUTES.toMillis(hour * 60L + 30) - System.currentTimeMillis() % day, day)
        // Moves the offset into the range of -12 to +12 hours: 70,200,000 exceeds 43,200,000, so
        // it becomes -16,200,000 (-4.5 h) and local time shows 15:30.
        if (offset > day / 2) offset -= day
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "test"))
    }

    /** One foreground session of [millis] that ended a minute ago. */
    private fun used(pkg: String, millis: Long) {
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        // The session ends one minute before now, so it is over when the service queries the
        // stats.
        val end = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1)
        // A resumed event at the start and a paused event at the end; the gap between them is the
        // time counted as used.
        for ((time, type) in listOf(end - millis to UsageEvents.Event.ACTIVITY_RESUMED, end to UsageEvents.Event.ACTIVITY_PAUSED)) {
            usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(pkg).setClass("$pkg.MainActivity").setTimeStamp(time).setEventType(type).build())
        }
    }
}
