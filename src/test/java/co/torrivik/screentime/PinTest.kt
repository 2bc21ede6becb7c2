/*
 * Tests the PIN screen in its set, enter, reset, old-PIN and forgot modes, and the routes between
 * them. ServerRule starts a local server for each test, so the register and forgot-PIN calls made
 * through ApiClient reach it, and the mailed code is read from that server's outbox. Each test
 * builds PinActivity directly with a behaviour extra, or reaches it from the splash or the
 * dashboard. Digits are typed with enterPin, and follow both checks the next started intent's
 * class and builds that activity. The stored PIN is read from App.application.memory after each
 * step and reads empty before any PIN is saved.
 */
package co.torrivik.screentime

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.DBHelper
import co.torrivik.screentime.helpers.Pinview
import co.torrivik.screentime.helpers.alertDialog
import co.torrivik.screentime.models.AppModel
import co.torrivik.screentime.rest.ApiClient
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PinTest {

    /**
     * The rule starts a fresh server before each test and stops it afterwards.
     */
    @get:Rule
    val rule = ServerRule()

    private val app get() = App.application
    private val memory get() = App.application.memory
    /**
     * A getter, so each assertion sees the value saved by the latest step.
     */
    private val storedPin get() = memory.getString(PinActivity.PIN_MEMORY_KEY)

    @Before
    fun setUp() {
        // PopupHelper's one-dialog slot is static and would outlive the previous test's activities
        alertDialog = null
        // the splash has created the unlock table before the dashboard opens
        DBHelper(app).apply { openDb(); closeDb() }
    }

    /**
     * Builds the PIN screen in the given mode, with this app's own package as the app-package
     * extra.
     */
    private fun pinActivity(behaviour: Int): PinActivity {
        val intent = Intent(app, PinActivity::class.java)
            .putExtra(AppModel.APP_PACKAGE_NAME, app.packageName)
            .putExtra(PinActivity.PIN_BEHAVOUR, behaviour)
        return Robolectric.buildActivity(PinActivity::class.java, intent).setup().get()
    }

    /**
     * Takes the next started intent, fails unless it targets the given class, and sets up that
     * activity from the same intent so its extras carry over. A missing intent fails the
     * assertEquals before any build is attempted.
     */
    private fun <T : Activity> follow(type: Class<T>): T {
        val next = shadowOf(app).nextStartedActivity
        assertEquals(type.name, next?.component?.className)
        return Robolectric.buildActivity(type, next).setup().get()
    }

    /**
     * Returns null when no dialog was shown or the latest one has closed, so idleUntil can wait on
     * it; otherwise returns the text of its message view.
     */
    private fun dialogMessage(): String? {
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog == null || !dialog.isShowing) return null
        return dialog.findViewById<TextView>(R.id.message)?.text?.toString()
    }

    /**
     * Fails unless the open dialog shows the given message, presses its btn_Cancel, then idles so
     * that whatever the click posted has run.
     */
    private fun pressDialogOk(message: String) {
        assertEquals(message, dialogMessage())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_Cancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun incorrectShown(activity: Activity) =
        activity.findViewById<View>(R.id.txt_incorrect).visibility == View.VISIBLE

    /**
     * Registers an account on the local server through the app's API client and returns the id of
     * the first data item; an empty body fails the test through the non-null assertion.
     */
    private fun register(email: String): String {
        val fields = hashMapOf("type" to "custom", "email" to email, "password" to "secret1")
        return ApiClient.getSbAppInterface().register(fields).execute().body()!!.data[0].id
    }

    // Set mode asks twice, stores the PIN and opens the dashboard
    @Test
    fun setPinTwiceStoresItAndOpensDashboard() {
        // The first entry only changes the description to re-enter and stores nothing; the second,
        // matching entry stores 1234 and shows the success dialog, whose button leads to the
        // dashboard.
        val pin = pinActivity(PinActivity.PIN_BEHAVIOUR_SET_PIN)
        enterPin(pin, "1234")
        assertEquals(app.getString(R.string.act_pin_activity_reenter_pin), pin.findViewById<TextView>(R.id.tvPinDescription).text.toString())
        assertEquals("", storedPin)
        enterPin(pin, "1234")
        assertEquals("1234", storedPin)
        pressDialogOk(app.getString(R.string.act_pin_activity_pin_setuped_successfully))
        follow(MainActivity::class.java)
        assertTrue(pin.isFinishing)
    }

    // At launch the stored PIN is asked for; a wrong one shows the error, the right one opens the dashboard
    @Test
    fun launchAsksForPinAndOnlyTheRightOneOpensDashboard() {
        // With FIRST_TIME, an email and a PIN all stored, the splash opens PIN entry after two
        // seconds.
        memory.saveBoolean(App.FIRST_TIME, true)
        memory.saveString(App.USER_EMAIL, "ann@example.com")
        memory.saveString(PinActivity.PIN_MEMORY_KEY, "1234")
        Robolectric.buildActivity(splash::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val pin = follow(PinActivity::class.java)

        // A wrong PIN shows the incorrect dialog, starts nothing and clears the boxes.
        enterPin(pin, "9999")
        pressDialogOk(app.getString(R.string.act_pin_activity_password_incorrect))
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("", pin.findViewById<Pinview>(R.id.pinview).getValue())

        enterPin(pin, "1234")
        follow(MainActivity::class.java)
        assertTrue(pin.isFinishing)
    }

    // Reset PIN: drawer → old PIN → new PIN twice → stored
    @Test
    fun resetPinFromDrawer() {
        memory.saveString(PinActivity.PIN_MEMORY_KEY, "1234")
        // The dashboard can open prompts and start activities when it is created; the next lines
        // close every showing dialog through its btn_cancel and empty the started-intent queue, so
        // follow later sees only the PIN screen.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // the user closes whatever prompt the dashboard opened first
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.findViewById<View>(R.id.btn_cancel)?.performClick() }
        // Each call removes one intent, so this empty loop ends once the queue is empty.
        while (shadowOf(app).nextStartedActivity != null) { }
        assertEquals(app.getString(R.string.act_pin_reset_pin), main.findViewById<TextView>(R.id.txt_pin).text.toString())

        // The drawer's PIN item asks for the old PIN first; the correct one starts a second PIN
        // screen where the new PIN is entered twice.
        main.findViewById<View>(R.id.nav_pin).performClick()
        val old = follow(PinActivity::class.java)
        enterPin(old, "1234")
        val reset = follow(PinActivity::class.java)
        enterPin(reset, "5678")
        enterPin(reset, "5678")
        assertEquals("5678", storedPin)
        pressDialogOk(app.getString(R.string.act_pin_activity_pin_reset_successfully))
        assertTrue(reset.isFinishing)
    }

    // Forgot PIN → mailed code → new PIN
    @Test
    fun forgotPinMailsCodeThatLetsUserSetNewPin() {
        // The user must exist on the server for the forgot-PIN request; the stored email is where
        // the test expects the mail to go.
        memory.saveString(App.USER_ID, register("ann@example.com"))
        memory.saveString(App.USER_EMAIL, "ann@example.com")
        memory.saveString(PinActivity.PIN_MEMORY_KEY, "1234")
        val pin = pinActivity(PinActivity.PIN_BEHAVIOUR_EVERY_TIME_ENTER_PIN)

        pin.findViewById<View>(R.id.txt_forget).performClick()
        val sent = app.getString(R.string.act_pin_activity_password_send_email)
        // The reply arrives through the main looper, so idleUntil keeps idling until the
        // confirmation dialog shows.
        idleUntil { dialogMessage() == sent }
        val mail = rule.server.getOutbox().last()
        assertEquals("ann@example.com", mail.to)
        // The code is the four digits that end the mail body.
        val code = Regex("\\d{4}$").find(mail.body)!!.value
        pressDialogOk(sent)

        // Confirming leads to a forgot-mode PIN screen; the right code clears the stored PIN and
        // finishes that screen, and a set-mode screen then stores the new PIN.
        val forget = follow(PinActivity::class.java)
        enterPin(forget, code)
        idleUntil { forget.isFinishing }
        assertEquals("", storedPin)
        val set = follow(PinActivity::class.java)
        enterPin(set, "4321")
        enterPin(set, "4321")
        assertEquals("4321", storedPin)
    }

    // A second entry that differs is refused in set and reset mode; both then start over
    @Test
    fun mismatchedPinIsNotStored() {
        // A second entry that differs shows the incorrect label and stores nothing; the next two
        // entries start a fresh pair.
        val set = pinActivity(PinActivity.PIN_BEHAVIOUR_SET_PIN)
        enterPin(set, "1234")
        enterPin(set, "1299")
        assertTrue(incorrectShown(set))
        assertEquals("", storedPin)
        enterPin(set, "1299")
        enterPin(set, "1299")
        assertEquals("1299", storedPin)

        // Reset mode behaves the same way: after a mismatch it keeps 1299 stored and stays open.
        val reset = pinActivity(PinActivity.PIN_BEHAVIOUR_RESET_PIN)
        enterPin(reset, "5678")
        enterPin(reset, "5600")
        assertTrue(incorrectShown(reset))
        assertEquals("1299", storedPin)
        assertFalse(reset.isFinishing)
        // after a mismatch the new PIN is entered twice again
        enterPin(reset, "5600")
        enterPin(reset, "5600")
        assertEquals("5600", storedPin)
    }

    @Test
    fun wrongOldPinKeepsThePin() {
        // A wrong old PIN shows the incorrect dialog, keeps the stored PIN and starts no activity.
        memory.saveString(PinActivity.PIN_MEMORY_KEY, "1234")
        val old = pinActivity(PinActivity.PIN_BEHAVIOUR_OLD_PIN)
        enterPin(old, "0000")
        pressDialogOk(app.getString(R.string.act_pin_activity_password_incorrect))
        assertEquals("1234", storedPin)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun wrongForgotPinCodeIsRefused() {
        // The code is requested through the API directly, and the test uses four digits that
        // differ from it: 1111 if the real code is 0000, otherwise 0000.
        memory.saveString(App.USER_ID, register("ann@example.com"))
        memory.saveString(PinActivity.PIN_MEMORY_KEY, "1234")
        ApiClient.getSbAppInterface().forgetPin("ann@example.com").execute()
        val code = Regex("\\d{4}$").find(rule.server.getOutbox().last().body)!!.value
        val wrong = if (code == "0000") "1111" else "0000"

        val forget = pinActivity(PinActivity.PIN_BEHAVIOUR_FORGET_PIN)
        enterPin(forget, wrong)
        // The refusal appears as a dialog reading Invalid code, and the PIN, the started intents
        // and the screen all stay as they were.
        idleUntil { dialogMessage() == "Invalid code" }
        assertEquals("1234", storedPin)
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(forget.isFinishing)
    }
}
