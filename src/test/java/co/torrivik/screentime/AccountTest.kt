package co.torrivik.screentime

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.text.Html
import android.view.View
import android.widget.EditText
import android.widget.TextView
import appserver.AppServer
import appserver.Store
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.Constants
import co.torrivik.screentime.helpers.DBHelper
import co.torrivik.screentime.helpers.PublicMethod
import co.torrivik.screentime.helpers.alertDialog
import co.torrivik.screentime.models.AppModel
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The runner gives a simulated Android, so activities, dialogs and shared preferences work on the
 * JVM.
 */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @get:Rule
    val rule = ServerRule()

    /**
     * Getters, so each use reads the instance of the current test instead of one captured earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val memory get() = App.application.memory
    private val store get() = rule.server.getStore()

    @Before
    fun freshProcessState() {
        // App statics outlive a test in Robolectric's JVM; a new process starts without them.
        alertDialog = null
        PublicMethod.dialog = null
        // Reset so that the Pro offer test sees the offer as not yet shown.
        App.isProPopupShowed = false
    }

    /** Registers an account on the server as another phone would. */
    private fun register(email: String, password: String, name: String = "Ann"): Store.User {
        // Only the email is URL-encoded; names and passwords passed here must already be safe in a
        // form body, with no '&', '=' or '+'.
        val form = "type=custom&fname=$name&password=$password&email=" + URLEncoder.encode(email, "UTF-8")
        // Goes straight to the registration endpoint, bypassing the app, so the account exists
        // before the screen under test starts.
        val http = URL("http://127.0.0.1:${AppServer.DEFAULT_PORT}/Registration/index_post").openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        http.outputStream.use { it.write(form.toByteArray()) }
        // Reading the reply waits for the request to finish and throws on an error status, so the
        // store lookup after it sees the new user, and the !! fails the test if there is none.
        http.inputStream.use { it.readBytes() }
        return store.findByEmail(email)!!
    }

    /** The state the launch and sign-in leave behind (the splash has made the unlock table). */
    private fun signedIn(user: Store.User) {
        DBHelper(app).apply { openDb(); closeDb() }
        memory.saveBoolean(App.FIRST_TIME, true)
        memory.saveString(App.USER_ID, user.id)
        memory.saveString(App.USER_EMAIL, user.email)
        memory.saveString(App.USER_NAME, user.firstname)
    }

    private fun nextStarted(): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the entry it returns, so each started intent is handed out
        // once and a later call sees only newer starts.
        idleUntil { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    private fun assertPinSetMode(intent: Intent) {
        assertEquals(PinActivity::class.java.name, intent.component!!.className)
        // A missing extra reads as 0, which fails this check unless set mode was sent.
        assertEquals(PinActivity.PIN_BEHAVIOUR_SET_PIN, intent.getIntExtra(PinActivity.PIN_BEHAVOUR, 0))
    }

    /**
     * getLatestDialog can still return a dismissed dialog; takeIf with isShowing turns that into
     * null.
     */
    private val shownDialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The message of the app's alert dialog once it shows (the progress dialog has none). */
    private fun awaitMessage(): String {
        // Waits for a showing dialog with a message view, which skips the progress dialog that is
        // open while the request runs.
        idleUntil { shownDialog?.findViewById<TextView>(R.id.message) != null }
        return shownDialog!!.findViewById<TextView>(R.id.message).text.toString()
    }

    /**
     * The cancel button closes the alert; tests click it where closing the alert makes the screen
     * act, as when ForgetPassword finishes.
     */
    private fun closeAlert() = shownDialog!!.findViewById<View>(R.id.btn_Cancel).performClick()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** Sign-in: email and password against the server, then the PIN screen in set mode. */
    @Test
    fun signInWithEmailAndPasswordOpensPinSetMode() {
        val user = register("ann@example.com", "secret1")
        val signIn = Robolectric.buildActivity(SignIn::class.java).setup().get()
        signIn.type(R.id.edt_email, "ann@example.com")
        signIn.type(R.id.edt_pwd, "secret1")
        signIn.click(R.id.btn_login)

        // The intent must be the PIN screen in set mode, and the user data must have been stored
        // from the server's reply.
        assertPinSetMode(nextStarted())
        assertEquals(user.id, memory.getString(App.USER_ID))
        assertEquals("ann@example.com", memory.getString(App.USER_EMAIL))
        // SignIn finishes itself once the PIN screen is started.
        assertTrue(signIn.isFinishing)
    }

    /** Sign-in: the first failing field is marked, and without a network nothing is sent. */
    @Test
    fun signInMarksFirstFailingFieldAndNeedsNetwork() {
        val signIn = Robolectric.buildActivity(SignIn::class.java).setup().get()
        val email = signIn.findViewById<EditText>(R.id.edt_email)
        val pwd = signIn.findViewById<EditText>(R.id.edt_pwd)

        // With every field empty, only the email is marked and the password keeps no error.
        signIn.click(R.id.btn_login)
        assertEquals("Required", email.error)
        assertNull(pwd.error)

        // No dotted domain, so the email pattern fails, and the password is still not checked.
        email.setText("ann@example")
        signIn.click(R.id.btn_login)
        assertEquals("Email not valid", email.error)
        assertNull(pwd.error)

        email.setText("ann@example.com")
        signIn.click(R.id.btn_login)
        assertEquals("Required", pwd.error)

        pwd.setText("secret1")
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the screen shows the no-internet message instead of sending the
        // request.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        signIn.click(R.id.btn_login)
        assertEquals(app.getString(R.string.no_internet_connection), awaitMessage())
        // Null means no activity was started.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** Sign-in: the server refuses a wrong password and the screen shows its message. */
    @Test
    fun signInWithWrongPasswordShowsServersRefusal() {
        register("ann@example.com", "secret1")
        val signIn = Robolectric.buildActivity(SignIn::class.java).setup().get()
        signIn.type(R.id.edt_email, "ann@example.com")
        signIn.type(R.id.edt_pwd, "secret2")
        signIn.click(R.id.btn_login)

        // The text comes from the server's reply, so this checks that the screen shows the
        // server's message as it is.
        assertEquals("Invalid email or password", awaitMessage())
        assertNull(shadowOf(app).nextStartedActivity)
        // A refused sign-in stores nothing.
        assertEquals("", memory.getString(App.USER_EMAIL))
    }

    /** Google sign-in: an unknown account is registered, a known one logs in. */
    @Test
    fun googleSignInRegistersUnknownAccountThenLogsIn() {
        val account = Intent()
            .putExtra("account_id", "g-42")
            .putExtra("account_email", "bo@example.com")
            .putExtra("account_display_name", "Bo")
        // The same account in both rounds: the first round must create the user and the second
        // must log in to that same record, with the same social id and name.
        repeat(2) {
            val signIn = Robolectric.buildActivity(SignIn::class.java).setup().get()
            signIn.click(R.id.btn_google)
            // Consumes the picker's intent, so the nextStarted call after the result sees only the
            // PIN screen.
            val picker = shadowOf(app).nextStartedActivity
            assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", picker.action)
            // Delivers the account to the screen's result handler as if the picker had returned
            // it.
            shadowOf(signIn).receiveResult(picker, Activity.RESULT_OK, account)

            assertPinSetMode(nextStarted())
            val user = store.findByEmail("bo@example.com")!!
            assertEquals("g-42", user.socialId)
            assertEquals("Bo", user.firstname)
            assertEquals(user.id, memory.getString(App.USER_ID))
        }
    }

    /** SignUp registers the account and opens the PIN screen in set mode. */
    @Test
    fun signUpRegistersAndOpensPinSetMode() {
        val signUp = Robolectric.buildActivity(SignUp::class.java).setup().get()
        signUp.type(R.id.edt_fname, "Cy")
        signUp.type(R.id.edt_email, "cy@example.com")
        signUp.type(R.id.edt_pwd, "secret3")
        signUp.click(R.id.btn_register)

        assertPinSetMode(nextStarted())
        val user = store.findByEmail("cy@example.com")!!
        assertEquals("Cy", user.firstname)
        // The password reaches the server as it was typed.
        assertEquals("secret3", user.password)
        assertEquals(user.id, memory.getString(App.USER_ID))
    }

    /** SignUp: a taken email is refused and the server's message shows. */
    @Test
    fun signUpWithTakenEmailShowsServersMessage() {
        register("cy@example.com", "secret3")
        val signUp = Robolectric.buildActivity(SignUp::class.java).setup().get()
        signUp.type(R.id.edt_fname, "Other")
        signUp.type(R.id.edt_email, "cy@example.com")
        signUp.type(R.id.edt_pwd, "secret4")
        signUp.click(R.id.btn_register)

        assertEquals("This email is already registered", awaitMessage())
        assertNull(shadowOf(app).nextStartedActivity)
        // The first account's password is unchanged, so the refused request overwrote nothing.
        assertEquals("secret3", store.findByEmail("cy@example.com")!!.password)
    }

    /** Each of the other forms marks only its first failing field and sends nothing. */
    @Test
    fun formsStopAtTheirFirstFailingField() {
        val signUp = Robolectric.buildActivity(SignUp::class.java).setup().get()
        // The email is bad, but the empty first name comes first, so only the first name is
        // marked.
        signUp.type(R.id.edt_email, "bad")
        signUp.click(R.id.btn_register)
        assertEquals("Required", signUp.findViewById<EditText>(R.id.edt_fname).error)
        assertNull(signUp.findViewById<EditText>(R.id.edt_email).error)

        val forget = Robolectric.buildActivity(ForgetPassword::class.java).setup().get()
        forget.type(R.id.edt_email, "bad")
        forget.click(R.id.btn_forget)
        assertEquals("Email not valid", forget.findViewById<EditText>(R.id.edt_email).error)

        val profile = Robolectric.buildActivity(EditProfile::class.java).setup().get()
        // The name is filled, so the email check is the one that fails.
        profile.type(R.id.edt_name, "Dee")
        profile.type(R.id.edt_email, "bad")
        profile.click(R.id.btn_register)
        assertEquals("Email not valid", profile.findViewById<EditText>(R.id.edt_email).error)

        val password = Robolectric.buildActivity(ResetPassword::class.java).setup().get()
        password.type(R.id.edt_oldpwd, "old")
        password.type(R.id.edt_pwd, "new1")
        // The old password is given and the new one and its confirmation differ, so the
        // confirmation field is the one marked.
        password.type(R.id.edt_cpwd, "new2")
        password.click(R.id.btn_pwd)
        assertEquals("Password not match", password.findViewById<EditText>(R.id.edt_cpwd).error)

        val feature = Robolectric.buildActivity(RequestFeauterActivity::class.java).setup().get()
        feature.type(R.id.edt_name, "Dee")
        feature.type(R.id.edt_email, "dee@example.com")
        feature.click(R.id.btn_submit)
        // The message field is the only one left empty, so it carries the error.
        assertEquals(feature.getString(R.string.error_name), feature.findViewById<EditText>(R.id.edt_msg).error)

        // No dialog is showing and the server received no mail and no feature request, so no form
        // sent anything.
        assertNull(shownDialog)
        assertTrue(store.getOutbox().isEmpty() && store.getFeatureRequests().isEmpty())
    }

    /** Forgot password: the email goes to the server, which mails a new password; a success dialog shows. */
    @Test
    fun forgotPasswordMailsNewPasswordAndShowsSuccess() {
        register("ann@example.com", "secret1")
        val forget = Robolectric.buildActivity(ForgetPassword::class.java).setup().get()
        forget.type(R.id.edt_email, "ann@example.com")
        forget.click(R.id.btn_forget)

        assertEquals("A new password has been sent to ann@example.com", awaitMessage())
        val mail = store.lastMailTo("ann@example.com")!!
        val password = store.findByEmail("ann@example.com")!!.password
        // The server replaced the password with one that differs from the old one and mailed it to
        // the user.
        assertTrue(password != "secret1" && mail.body.contains(password))
        closeAlert()
        // Closing the success alert finishes the screen.
        assertTrue(forget.isFinishing)
    }

    /** Behind the PIN, the password change (old one checked) and the profile edit reach the server. */
    @Test
    fun editProfileAndChangePasswordReachServer() {
        val user = register("dee@example.com", "old-pass", "Dee")
        signedIn(user)
        // With a stored PIN, the edit-profile behaviour asks for it before EditProfile opens.
        memory.saveString(PinActivity.PIN_MEMORY_KEY, "1234")
        val pinIntent = Intent(app, PinActivity::class.java)
            .putExtra(AppModel.APP_PACKAGE_NAME, app.packageName)
            .putExtra(PinActivity.PIN_BEHAVOUR, PinActivity.PIN_BEHAVIOUR_EDIT_PROFILE)
        enterPin(Robolectric.buildActivity(PinActivity::class.java, pinIntent).setup().get(), "1234")
        // The intent the PIN screen started, so EditProfile gets the extras it was given.
        val profile = Robolectric.buildActivity(EditProfile::class.java, nextStarted()).setup().get()
        assertEquals("Dee", profile.findViewById<EditText>(R.id.edt_name).text.toString())

        profile.click(R.id.btn_pwd)
        val password = Robolectric.buildActivity(ResetPassword::class.java, nextStarted()).setup().get()
        password.type(R.id.edt_oldpwd, "wrong")
        password.type(R.id.edt_pwd, "new-pass")
        password.type(R.id.edt_cpwd, "new-pass")
        password.click(R.id.btn_pwd)
        assertEquals("Old password is incorrect", awaitMessage())
        // user is the Store's own record, so its fields show the server's state after each
        // request; a wrong old password leaves the password as it was.
        assertEquals("old-pass", user.password)
        closeAlert()
        password.type(R.id.edt_oldpwd, "old-pass")
        password.click(R.id.btn_pwd)
        assertEquals("Password changed successfully", awaitMessage())
        assertEquals("new-pass", user.password)

        profile.type(R.id.edt_name, "Dora")
        profile.type(R.id.edt_email, "dora@example.com")
        profile.click(R.id.btn_register)
        // EditProfile finishes after the server accepts the change, so waiting for that means the
        // reply has arrived.
        idleUntil { profile.isFinishing }
        assertEquals("Dora" to "dora@example.com", user.firstname to user.email)
        // The new name and email are also stored locally, not only on the server.
        assertEquals("Dora" to "dora@example.com", memory.getString(App.USER_NAME) to memory.getString(App.USER_EMAIL))
    }

    /** Feature request: the request reaches the server's store and a success dialog shows. */
    @Test
    fun featureRequestIsStoredByServer() {
        val feature = Robolectric.buildActivity(RequestFeauterActivity::class.java).setup().get()
        feature.type(R.id.edt_name, "Eve")
        feature.type(R.id.edt_email, "eve@example.com")
        feature.type(R.id.edt_msg, "Dark mode")
        feature.click(R.id.btn_submit)

        assertEquals("Thank you, your request has been received", awaitMessage())
        val request = store.getFeatureRequests().single()
        assertEquals(listOf("Eve", "eve@example.com", "Dark mode"), listOf(request.name, request.email, request.desc))
    }

    /** Confirming logout clears everything but the first-run flag and opens SignIn. */
    @Test
    fun logoutClearsDataButFirstRunFlag() {
        signedIn(register("ann@example.com", "secret1"))
        memory.saveString(PinActivity.PIN_MEMORY_KEY, "1234")
        memory.saveBoolean("isSubToNewsLetter", true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        main.click(R.id.btn_logout)
        // The continue button confirms the logout dialog.
        shownDialog!!.findViewById<View>(R.id.btn_continue).performClick()

        assertEquals(SignIn::class.java.name, nextStarted().component!!.className)
        assertTrue(main.isFinishing)
        // The first-run flag survives the logout.
        assertTrue(memory.getBoolean(App.FIRST_TIME))
        // The joined string is empty only if all three values are empty.
        assertEquals("", memory.getString(App.USER_EMAIL) + memory.getString(App.USER_ID) + memory.getString(PinActivity.PIN_MEMORY_KEY))
    }

    /** The dashboard sends the instance token to the server and stores it on success. */
    @Test
    fun dashboardUploadsInstanceToken() {
        val user = register("ann@example.com", "secret1")
        signedIn(user)
        memory.saveBoolean("isSubToNewsLetter", true)
        Robolectric.buildActivity(MainActivity::class.java).setup()

        // The token is stored only after the upload succeeds, so this waits for the server's
        // reply.
        idleUntil { memory.getString(App.T_USER_FIREBASE).isNotEmpty() }
        val token = FirebaseInstanceId.getInstance().instanceId.getResult(Exception::class.java).token
        assertEquals(token, memory.getString(App.T_USER_FIREBASE))
        assertEquals(token, user.firebaseKey)
    }

    /** After registration and the PIN set, the dashboard offers Pro once. */
    @Test
    fun proOfferOpensOnceAfterRegistration() {
        signedIn(register("ann@example.com", "secret1"))
        val pinIntent = Intent(app, PinActivity::class.java)
            .putExtra(AppModel.APP_PACKAGE_NAME, app.packageName)
            .putExtra(PinActivity.PIN_BEHAVOUR, PinActivity.PIN_BEHAVIOUR_SET_PIN)
        val pin = Robolectric.buildActivity(PinActivity::class.java, pinIntent).setup().get()
        enterPin(pin, "1234")
        // Entered twice, once to set the PIN and once to confirm it.
        enterPin(pin, "1234")
        // Closing the success alert starts the dashboard, whose intent is taken next.
        closeAlert()
        val mainIntent = nextStarted()
        // A copy of the intent, kept for a second, separate launch of the dashboard.
        val again = Intent(mainIntent)
        // The offer is recognised by its text, the HTML constant rendered to plain text.
        val offer = Html.fromHtml(Constants.SUBSCRIBE_MSG_FIRST).toString()
        fun offers() = ShadowDialog.getShownDialogs().filter {
            it.isShowing && it.findViewById<TextView>(R.id.txt_msg)?.text?.toString() == offer
        }

        val controller = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup()
        // Exactly one offer shows on the first launch, and cancel closes it.
        offers().single().findViewById<View>(R.id.btn_cancel).performClick()
        assertEquals(0, offers().size)

        // Neither resuming the same dashboard nor starting a new one shows the offer again.
        controller.pause().resume()
        Robolectric.buildActivity(MainActivity::class.java, again).setup()
        assertEquals(0, offers().size)
    }
}
