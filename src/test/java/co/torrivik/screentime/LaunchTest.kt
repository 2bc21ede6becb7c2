/*
 * Drives the app's launch flow under Robolectric: the splash screen's pruning of old unlock rows,
 * the delayed routing the splash performs, and the intro pager with its two permission pages. Each
 * test builds real activities, advances the main looper's clock, and reads the next started intent
 * from the application shadow to see where control went. Within a test, state carries from one
 * launch to the next through App.application.memory, so the order of the saves in
 * splashRoutesAfterTwoSeconds decides which route each launch takes. Permissions are granted by
 * writing secure settings and app-op modes, then pausing and resuming so the intro checks them
 * again.
 */
package co.torrivik.screentime

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.DBHelper
import co.torrivik.screentime.services.MyAccessibility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    /**
     * A getter, so each access returns the application Robolectric set up for the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The app's key-value store; tests write keys here before a launch to steer the splash and the
     * intro.
     */
    private val memory get() = App.application.memory

    /**
     * Builds and sets up the splash with the given intent, lets two seconds of main-looper time
     * pass so its delayed routing fires, and returns the next intent started on the application,
     * or null. Robolectric's nextStartedActivity removes the intent it returns, so back-to-back
     * calls see only their own launch.
     */
    private fun launchSplash(intent: Intent = Intent(app, splash::class.java)): Intent? {
        Robolectric.buildActivity(splash::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return shadowOf(app).nextStartedActivity
    }

    /**
     * An ISO date, yyyy-MM-dd, for n days before today; n = 29 gives the oldest day the splash
     * keeps.
     */
    private fun daysAgo(n: Long) = LocalDate.now().minusDays(n).toString()

    /** The splash keeps the unlock rows of the last 30 days (today back to 29 days ago) and drops older ones. */
    @Test
    fun splashDropsUnlockRowsOlderThan30Days() {
        // Four rows go in: one from add_log, plus dated rows for 29 days ago, 30 days ago and a
        // date far in the past. 29 days ago is the oldest day kept and 30 days ago is the first
        // day dropped.
        val db = DBHelper(app)
        db.openDb()
        db.add_log()
        db.add_templog(daysAgo(29))
        db.add_templog(daysAgo(30))
        db.add_templog("2000-01-01")
        db.closeDb()

        // launchSplash idles for two seconds, so the splash has pruned the table before the check
        // reads it back.
        launchSplash()

        // A second helper is opened after the splash, so the read reflects the splash's deletions.
        val check = DBHelper(app)
        check.openDb()
        // Sorting removes any dependence on row order; ISO dates sort by time, so 29 days ago
        // comes before today.
        val left = check.get_log().map { it.timestamp }.sorted()
        check.closeDb()
        assertEquals(listOf(daysAgo(29), daysAgo(0)), left)
    }

    /** The routes the splash takes 2 s after it opens. */
    @Test
    fun splashRoutesAfterTwoSeconds() {
        // First launch with empty memory: nothing starts at 1.9 s, and the last 0.1 s, which
        // reaches 2 s, starts the intro and sets FIRST_TIME.
        Robolectric.buildActivity(splash::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(Intro::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(memory.getBoolean(App.FIRST_TIME))

        // With FIRST_TIME set but no email stored, the splash goes to sign-in instead of the
        // intro.
        assertEquals(SignIn::class.java.name, launchSplash()!!.component!!.className)

        // Once an email is stored, a launch that carries news_post_url goes to the newsletter view
        // and passes the same extra on.
        memory.saveString(App.USER_EMAIL, "ann@example.com")
        val push = Intent(app, splash::class.java).putExtra("news_post_url", "http://127.0.0.1/post/1")
        val news = launchSplash(push)!!
        assertEquals(NewsletterViewActivity::class.java.name, news.component!!.className)
        assertEquals("http://127.0.0.1/post/1", news.getStringExtra("news_post_url"))

        // An email but no stored PIN opens the PIN screen in set mode; the default of 0 only
        // matters if the extra is missing.
        val setPin = launchSplash()!!
        assertEquals(PinActivity::class.java.name, setPin.component!!.className)
        assertEquals(PinActivity.PIN_BEHAVIOUR_SET_PIN, setPin.getIntExtra(PinActivity.PIN_BEHAVOUR, 0))

        // Storing a PIN switches the same launch to enter-PIN mode.
        memory.saveString(PinActivity.PIN_MEMORY_KEY, "1234")
        val enterPin = launchSplash()!!
        assertEquals(PinActivity::class.java.name, enterPin.component!!.className)
        assertEquals(PinActivity.PIN_BEHAVIOUR_EVERY_TIME_ENTER_PIN, enterPin.getIntExtra(PinActivity.PIN_BEHAVOUR, 0))
    }

    /** The intro: six pages, Next / Skip / Done, the two access pages, and where leaving goes. */
    @Test
    fun introPagesAskForAccessThenLeave() {
        // A fresh phone has not granted usage access (Robolectric's default mode would allow it).
        val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT)
        // The controller is kept so that pause and resume can later make the intro check the
        // permissions again.
        val controller = Robolectric.buildActivity(Intro::class.java).setup()
        val intro = controller.get()
        val pager = intro.findViewById<ViewPager>(R.id.view_pager)
        val next = intro.findViewById<TextView>(R.id.txt_next)
        val skip = intro.findViewById<TextView>(R.id.txt_skip)
        val button = intro.findViewById<Button>(R.id.btn_setting)
        val granted = intro.findViewById<TextView>(R.id.txt_setting)
        // Six pages; on the first page the access button is hidden and the first child shows the
        // first onboarding title.
        assertEquals(6, pager.adapter!!.count)
        assertEquals(View.GONE, button.visibility)
        val title = pager.getChildAt(0).findViewById<TextView>(R.id.txt_title_intro)
        assertEquals(View.VISIBLE, title.visibility)
        assertEquals(intro.getString(R.string.onboard_title_one), title.text.toString())

        // Four Next taps move from page 0 to page 4, the accessibility page, where the button
        // shows the allow-access text and the granted label stays hidden.
        repeat(4) { next.performClick() }
        assertEquals(4, pager.currentItem)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(View.GONE, granted.visibility)
        assertEquals(intro.getString(R.string.allow_access), button.text.toString())
        button.performClick()
        // The button opens the system accessibility settings; the test then enables the service
        // itself, written as package/class the way the enabled-services setting lists it.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${MyAccessibility::class.java.name}")
        // Pausing and resuming makes the intro check again, so the granted label replaces the
        // button.
        controller.pause().resume()
        assertEquals(View.VISIBLE, granted.visibility)
        assertEquals(View.GONE, button.visibility)

        // Page 5 is the last page: Next reads done, Skip is invisible, and the button now leads to
        // usage-access settings.
        next.performClick()
        assertEquals(5, pager.currentItem)
        assertEquals(intro.getString(R.string.done), next.text.toString())
        assertEquals(View.INVISIBLE, skip.visibility)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Allowing the usage-stats op and resuming shows the granted label on this page too.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        controller.pause().resume()
        assertEquals(View.VISIBLE, granted.visibility)
        assertEquals(View.GONE, button.visibility)

        // Done on the last page, with no email stored, starts sign-in and finishes the intro.
        next.performClick()
        assertEquals(SignIn::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(intro.isFinishing)

        // With an email stored, Skip from a new intro goes straight to PIN entry in enter mode.
        memory.saveString(App.USER_EMAIL, "ann@example.com")
        Robolectric.buildActivity(Intro::class.java).setup().get().findViewById<TextView>(R.id.txt_skip).performClick()
        val pin = shadowOf(app).nextStartedActivity
        assertEquals(PinActivity::class.java.name, pin.component!!.className)
        assertEquals(PinActivity.PIN_BEHAVIOUR_EVERY_TIME_ENTER_PIN, pin.getIntExtra(PinActivity.PIN_BEHAVOUR, 0))
    }
}
