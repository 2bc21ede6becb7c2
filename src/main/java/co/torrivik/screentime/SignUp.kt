/*
 * Checks the registration form from top to bottom, marks only the first failing field and, if a
 * network is present, posts the fields with the newsletter choice and the stored FCM token to the
 * register call. ApiClient delivers the reply on the main thread, so the callback touches views
 * and starts the PIN screen directly. Success needs code 1 and at least one user record. Otherwise
 * the server's message or a generic error is shown. Every path dismisses the progress dialog
 * opened before the call.
 */
package co.torrivik.screentime

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.Constants
import co.torrivik.screentime.helpers.PublicMethod
import co.torrivik.screentime.models.AppModel
import co.torrivik.screentime.models.LoginResponse
import co.torrivik.screentime.rest.ApiClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registration with email and password (type custom). On success the user is stored as
 * SignIn.callRegisterApi stores it and the PIN screen opens in set mode.
 */
class SignUp : MyBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.act_sign_up_title)
        findViewById<ImageView>(R.id.backButton).setOnClickListener { onBackPressed() }
        findViewById<Button>(R.id.btn_register).setOnClickListener { validate() }
    }

    /**
     * Each branch sets the error and the focus on one field and stops, so the user sees one
     * problem at a time. A bad email with an empty first name marks only the first name.
     */
    private fun validate() {
        val edtFname = findViewById<EditText>(R.id.edt_fname)
        val edtEmail = findViewById<EditText>(R.id.edt_email)
        val edtPwd = findViewById<EditText>(R.id.edt_pwd)

        // Only the first name is trimmed before its check. Email and password are checked as typed
        // and are trimmed only when they go into the map.
        if (edtFname.text.toString().trim().isEmpty()) {
            edtFname.error = "Required"
            edtFname.requestFocus()
        } else if (edtEmail.text.toString().isNullOrEmpty()) {
            edtEmail.error = "Required"
            edtEmail.requestFocus()
        } else if (!Patterns.EMAIL_ADDRESS.matcher(edtEmail.text.toString()).matches()) {
            edtEmail.error = "Email not valid"
            edtEmail.requestFocus()
        } else if (edtPwd.text.toString().isNullOrEmpty()) {
            edtPwd.error = "Required"
            edtPwd.requestFocus()
        } else {
            if (PublicMethod.isConnected(this)) {
                val map = HashMap<String, String>()
                map["fname"] = edtFname.text.toString().trim()
                // The last name is not validated; an empty field is sent as an empty string.
                map["lname"] = findViewById<EditText>(R.id.edt_lname).text.toString().trim()
                map["email"] = edtEmail.text.toString().trim()
                map["password"] = edtPwd.text.toString().trim()
                map["type"] = "custom"
                callRegisterApi(map)
            } else
                PublicMethod.showNetworkToast(this)
        }
    }

    /**
     * The same request and the same stored keys as SignIn.callRegisterApi, which works on SignIn's
     * own views and so cannot be called from here.
     */
    private fun callRegisterApi(hashMap: HashMap<String, String>) {
        // The newsletter choice is saved locally before the request is sent, so it stays saved
        // even when the registration is refused.
        if (findViewById<CheckBox>(R.id.new_letter_subscribe_checkbox).isChecked) {
            hashMap["sub_news"] = "1"
            App.application.memory.saveBoolean("isSubToNewsLetter", true)
        } else {
            hashMap["sub_news"] = "0"
            App.application.memory.saveBoolean("isSubToNewsLetter", false)
        }
        // getString gives "" for an absent key, so fcm_token is always present in the request,
        // even if it is empty.
        hashMap["fcm_token"] = App.application.memory.getString("fcm_token")

        // Shown before the call is queued; each callback dismisses it first, before anything else.
        PublicMethod.ShowProgressDialog(this)
        val mCall: Call<LoginResponse> = ApiClient.getSbAppInterface().register(hashMap)
        mCall.enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                PublicMethod.DismissProgress()
                try {
                    if (response.isSuccessful && response.body() != null) {
                        // The null check comes before the comparison with 1, and size > 0 is what
                        // makes data[0] below valid.
                        if (response.body()!!.code != null && response.body()!!.code == 1 && response.body()!!.data.size > 0) {

                            PublicMethod.sendTrackerEvent(8, Constants.signup_successful)
                            PublicMethod.logSimpleEvent(Constants.signup_successful)

                            App.application.memory.saveString(App.USER_EMAIL, response.body()!!.data[0].email)
                            App.application.memory.saveString(App.USER_NAME, response.body()!!.data[0].firstname)
                            App.application.memory.saveString(App.USER_ID, response.body()!!.data[0].id)

                            val mIntent = Intent(this@SignUp, PinActivity::class.java)
                            // CLEAR_TOP together with finishAffinity below leaves the PIN screen
                            // as the only screen of the task.
                            mIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            mIntent.putExtra(AppModel.APP_PACKAGE_NAME, packageName)
                            mIntent.putExtra(PinActivity.PIN_BEHAVOUR, PinActivity.PIN_BEHAVIOUR_SET_PIN)
                            startActivity(mIntent)
                            // SignIn is still below this screen: close it too, as SignIn closes
                            // itself after its own registration.
                            finishAffinity()
                        } else {
                            PublicMethod.showToastOnly(this@SignUp, response.body()!!.message.toString(), R.string.error)
                        }
                    } else {
                        PublicMethod.showErrorMsg(this@SignUp)
                    }
                } catch (e: Exception) {
                    PublicMethod.showErrorMsg(this@SignUp)
                    e.printStackTrace()
                }
            }

            // Reached when there is no reply at all, such as a network error, or when the body
            // cannot be converted; the user gets the same generic error as for a non-success
            // status.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                PublicMethod.DismissProgress()
                PublicMethod.showErrorMsg(this@SignUp)
            }
        })
    }
}
