/*
 * Checks the blocked-app screen and the temporary allowance that ends it, under Robolectric.
 * forbidden builds the screen with the intent the accessibility service uses. follow takes the
 * next activity started from the application, checks its class and builds it. assertAllowedFor
 * checks the allowance MyAccessibility holds and the launch of the game. The last test calls the
 * service's downtime check directly to see the allowance pass the game through and then lapse.
 */
package co.torrivik.screentime

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.alertDialog
import co.torrivik.screentime.models.AppModel
import co.torrivik.screentime.services.MyAccessibility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ForbiddenTest {

    private val pkg = "com.example.game"
    /**
     * The activity that assertAllowedFor expects to be started once the game is allowed.
     */
    private val launcher = ComponentName(pkg, "$pkg.MainActivity")
    private val app get() = App.application
    private val memory get() = App.application.memory

    @Before
    fun setUp() {
        // static state that outlives the previous test
        alertDialog = null
        // Reset here so an allowance from another test cannot be seen by assertAllowedFor or the
        // service.
        MyAccessibility.tempAllowedApplication = null
        installLauncherApp(pkg, "Game")
    }

    // as MyAccessibility.startForbidenScreenActivity starts it
    private fun forbidden(cause: Int): ForbidenActivity {
        val intent = Intent(app, ForbidenActivity::class.java).setAction("CALL_FORBIDDEN")
            .putExtra(AppModel.APP_PACKAGE_NAME, pkg)
            .putExtra(AppModel.FORBIDEN_CAUSE, cause)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return Robolectric.buildActivity(ForbidenActivity::class.java, intent).setup().get()
    }

    private fun <T : Activity> follow(type: Class<T>): T {
        // Taking the intent removes it from the queue, so each call sees the next start.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(type.name, next?.component?.className)
        return Robolectric.buildActivity(type, next).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun assertAllowedFor(millis: Long, before: Long, after: Long) {
        val allowed = MyAccessibility.tempAllowedApplication!!
        assertEquals(pkg, allowed.packageName)
        val expiry = allowed.expiryTime!!.timeInMillis
        // The expiry is derived from the clock during the click, so it must lie within the
        // duration added to the times read just before and just after.
        assertTrue("expiry $expiry", expiry in before + millis..after + millis)
        assertEquals(launcher, shadowOf(app).nextStartedActivity?.component)
    }

    // Forbidden → Enter passcode → PIN → 5 minutes → the app is launched
    @Test
    fun passcodeAllowsBlockedAppForFiveMinutesAndLaunchesIt() {
        memory.saveString(PinActivity.PIN_MEMORY_KEY, "1234")
        val screen = forbidden(AppModel.FORBIDEN_CAUSE_APP_LIMIT)
        assertEquals("Game", screen.findViewById<TextView>(R.id.tvAppName).text.toString())
        // The description follows the cause passed in: app limit here, downtime in
        // okClosesForbiddenScreen.
        assertEquals(app.getString(R.string.act_forbiden_app_limit), screen.findViewById<TextView>(R.id.tvForbidenDescription).text.toString())

        screen.findViewById<View>(R.id.btnEnterPasscode).performClick()
        val pin = follow(PinActivity::class.java)
        // The PIN matches the one saved at the start of the test, so the temporary-allowance
        // dialog appears.
        enterPin(pin, "1234")
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.act_pin_activity_app_temporally_allowed), dialog.findViewById<TextView>(R.id.message).text.toString())
        // Closing the dialog starts the duration screen for the same package.
        dialog.findViewById<View>(R.id.btn_Cancel).performClick()

        val tempAllowed = follow(TempAllowedActivity::class.java)
        val before = Calendar.getInstance().timeInMillis
        tempAllowed.findViewById<View>(R.id.btnOneTime).performClick()
        val after = Calendar.getInstance().timeInMillis
        // The one-time choice allows five minutes.
        assertAllowedFor(TimeUnit.MINUTES.toMillis(5), before, after)
        assertTrue(tempAllowed.isFinishing)
    }

    // A duration chosen in the picker dialog
    @Test
    fun chosenDurationAllowsBlockedAppThatLong() {
        // Started directly with only the package extra, skipping the forbidden and PIN steps.
        val intent = Intent(app, TempAllowedActivity::class.java).putExtra(AppModel.APP_PACKAGE_NAME, pkg)
        val tempAllowed = Robolectric.buildActivity(TempAllowedActivity::class.java, intent).setup().get()
        tempAllowed.findViewById<View>(R.id.btnEnterDuration).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        for ((id, value) in listOf(R.id.numberPicker to 2, R.id.numberPickerMin to 30)) {
            val picker = dialog.findViewById<NumberPicker>(id)
            val old = picker.value
            picker.value = value // as a scroll of the wheel
            // Setting the value in code does not notify the listener, so it is called by hand as a
            // real scroll would.
            shadowOf(picker).onValueChangeListener.onValueChange(picker, old, value)
        }
        val before = Calendar.getInstance().timeInMillis
        dialog.findViewById<View>(R.id.btn_continue).performClick()
        val after = Calendar.getInstance().timeInMillis
        // Hours 2 and minutes 30 give 2 × 60 + 30 = 150 minutes.
        assertAllowedFor(TimeUnit.MINUTES.toMillis(150), before, after)
        assertTrue(tempAllowed.isFinishing)
    }

    // OK closes the screen and lets the service check again
    @Test
    fun okClosesForbiddenScreen() {
        memory.saveBoolean(App.APP_LIMIT_CALL, true)
        val screen = forbidden(AppModel.FORBIDEN_CAUSE_DOWNTIME)
        assertEquals(app.getString(R.string.act_forbiden_downtime), screen.findViewById<TextView>(R.id.tvForbidenDescription).text.toString())
        screen.findViewById<View>(R.id.btnOk).performClick()
        assertTrue(screen.isFinishing)
        // OK clears the stored flag and starts nothing.
        assertFalse(memory.getBoolean(App.APP_LIMIT_CALL))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    // The service lets a temporarily allowed app through until its expiry, then blocks it again
    @Test
    fun allowanceLetsAppThroughUntilItExpires() {
        val service = Robolectric.buildService(MyAccessibility::class.java).get()
        // Both packages are in the list the downtime check consults; only pkg gets an allowance.
        service.notAlwaysAllowedList.add(AppModel("", pkg))
        service.notAlwaysAllowedList.add(AppModel("", "com.example.other"))
        val expiry = Calendar.getInstance().apply { add(Calendar.MINUTE, 5) }
        MyAccessibility.tempAllowedApplication = AppModel("", pkg, 0L, 0L, 0, expiry)

        assertFalse(service.checkIsAppInDowntime(pkg))
        assertTrue(service.checkIsAppInDowntime("com.example.other"))

        // Five minutes minus six puts the expiry one minute in the past.
        expiry.add(Calendar.MINUTE, -6)
        assertTrue(service.checkIsAppInDowntime(pkg))
        // A lapsed allowance is removed, not only ignored.
        assertNull(MyAccessibility.tempAllowedApplication)
    }
}
