/*
 * Runs a sign-in screen that logs a user in with email and password or with a Google account, then
 * opens the PIN setup screen. Both paths build a string map and pass it to callLoginApi. On code 1
 * with at least one data entry, it stores the user's email, first name, id and newsletter flag in
 * App.application.memory, opens PinActivity and finishes. Google sign-in returns through
 * onActivityResult to handleSignInResult. A "social" login answered with code 0 falls through to
 * callRegisterApi with the same map.
 */
package co.torrivik.screentime

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Toast
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.Constants
import co.torrivik.screentime.helpers.PublicMethod
import co.torrivik.screentime.models.AppModel
import co.torrivik.screentime.models.LoginResponse
import co.torrivik.screentime.rest.ApiClient
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import kotlinx.android.synthetic.main.activity_sign_in.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SignIn : MyBaseActivity() {

    /**
     * Null until initSocial runs in onCreate; the Google button checks it before use, so a tap
     * while it is null does nothing.
     */
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Request code that onActivityResult matches to pick out the Google sign-in result from other
     * activity results.
     */
    private val RC_SIGN_IN = 7


    /**
     * setContentView must come first, because initView and setClick read synthetic view fields
     * such as toolbarTitle and btn_login from that layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        initView()
        initSocial()
        setClick()

    }

    private fun setClick() {
        // validate only calls the API after every field check passes and a connection is present.
        btn_login.setOnClickListener {
            validate()
        }
        txt_register.setOnClickListener {
            startActivity(Intent(this@SignIn, SignUp::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
        txt_forget.setOnClickListener {
            startActivity(Intent(this@SignIn, ForgetPassword::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
        // Checks connectivity before starting the Google picker; the result arrives later in
        // onActivityResult under RC_SIGN_IN.
        btn_google.setOnClickListener {

            if (!PublicMethod.isConnected(this))
                PublicMethod.showNetworkToast(this)
            else {
                if (googleSignInClient != null) {
                    val signInIntent = googleSignInClient!!.signInIntent
                    startActivityForResult(signInIntent, RC_SIGN_IN)
                }
            }
        }
    }

    private fun initSocial() {
        // requestEmail makes the returned account carry the email that handleSignInResult puts
        // into the map.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)

    }

    /**
     * Checks run in order and stop at the first failure, setting the error and focus on that
     * field: empty email, then email not matching Patterns.EMAIL_ADDRESS, then empty password. The
     * checks use the untrimmed text while the map trims it, so a password of only spaces passes
     * the empty check but is sent as an empty string.
     */
    private fun validate() {

        if (edt_email.text.toString().isNullOrEmpty()) {
            edt_email.error = "Required"
            edt_email.requestFocus()
        } else if (!Patterns.EMAIL_ADDRESS.matcher(edt_email.text.toString()).matches()) {
            edt_email.error = "Email not valid"
            edt_email.requestFocus()
        } else if (edt_pwd.text.toString().isNullOrEmpty()) {
            edt_pwd.error = "Required"
            edt_pwd.requestFocus()
        } else {
            if (PublicMethod.isConnected(this)) {
                val map = HashMap<String, String>()
                map["email"] = edt_email.text.toString().trim()
                map["password"] = edt_pwd.text.toString().trim()
                // "custom" marks a password login; callLoginApi only tries registration for
                // "social", so a password login with code 0 just shows the server message.
                map["type"] = "custom"
                callLoginApi(map)

            } else
                PublicMethod.showNetworkToast(this)
        }


    }

    private fun initView() {
        toolbarTitle.text = getString(R.string.sign_in)

        // INVISIBLE rather than GONE, so the button still takes its place in the toolbar layout.
        backButton.visibility = View.INVISIBLE

    }


    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in failed; the catch below then logs it and
            // nothing is sent to the server.
            val account = completedTask.getResult(ApiException::class.java)
            Log.e("Hello",completedTask.toString()+"..."+account!!.displayName)

            val map = HashMap<String, String>()
            map["fname"] = account.displayName.toString()
            // The whole Google display name goes into fname and lname is sent empty.
            map["lname"] = ""
            // Kotlin's toString on a null Uri gives the text "null", so an account without a photo
            // sends that string; the same holds for the other nullable account fields.
            map["photo"] = account.photoUrl.toString()
            map["email"] = account.email.toString()
            map["social_id"] = account.id.toString()
            map["type"] = "social"

            // Signs out of the Google client once the account data is copied into the map; the
            // server call below uses only the map.
            if (googleSignInClient != null)
                googleSignInClient!!.signOut()

            callLoginApi(map)

        } catch (e: ApiException) {
            e.printStackTrace()
        }

    }

    /**
     * Shows a progress dialog that both callbacks dismiss first. With a successful HTTP status and
     * a body, code 1 and non-empty data log the user in. Code 1 with empty data shows the server
     * message. Code 0 on a social map registers instead. Any other code shows the message. A
     * failed status, a null body, a thrown exception or a network failure shows the generic error.
     */
    private fun callLoginApi(map: HashMap<String, String>) {
        PublicMethod.ShowProgressDialog(this)
        val mCall: Call<LoginResponse> = ApiClient.getSbAppInterface().login(map)
        mCall.enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                PublicMethod.DismissProgress()
                try {

                    if (response.isSuccessful && response.body() != null) {
                        if (response.body()!!.code != null && response.body()!!.code == 1) {
                            if (response.body()!!.data.size > 0) {

                                PublicMethod.logSimpleEvent(Constants.signin_successful)

                                App.application.memory.saveString(App.USER_EMAIL, response.body()!!.data[0].email)
                                App.application.memory.saveString(App.USER_NAME, response.body()!!.data[0].firstname)
                                App.application.memory.saveString(App.USER_ID, response.body()!!.data[0].id)

                                // Any value other than "1", including null, stores false.
                                if (response.body()!!.data[0].sub_news_status.equals("1"))
                                    App.application.memory.saveBoolean("isSubToNewsLetter", true)
                                else
                                    App.application.memory.saveBoolean("isSubToNewsLetter", false)

                                // CLEAR_TOP together with finish removes this screen; PinActivity
                                // opens in set-PIN mode with this app's own package name.
                                val mIntent = Intent(this@SignIn, PinActivity::class.java)
                                mIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                mIntent.putExtra(AppModel.APP_PACKAGE_NAME, packageName)
                                mIntent.putExtra(PinActivity.PIN_BEHAVOUR, PinActivity.PIN_BEHAVIOUR_SET_PIN)
                                startActivity(mIntent)
                                finish()

                            } else {
                                PublicMethod.showToastOnly(this@SignIn, response.body()!!.message.toString(), R.string.error)
                            }
                        } else if (response.body()!!.code != null && response.body()!!.code == 0 && map["type"] == "social") {
                            // Unknown social account: register it instead
                            callRegisterApi(map)
                        } else {
                            PublicMethod.showToastOnly(this@SignIn, response.body()!!.message.toString(), R.string.error)
                        }
                    } else {
                        PublicMethod.showErrorMsg(this@SignIn)
                    }
                } catch (e: Exception) {
                    PublicMethod.showErrorMsg(this@SignIn)
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                PublicMethod.DismissProgress()
                PublicMethod.showErrorMsg(this@SignIn)
            }
        })

    }


    /**
     * Mutates the caller's map, adding sub_news from the newsletter checkbox and fcm_token from
     * memory. The newsletter flag is saved before the request is sent, so it stays even if
     * registration fails.
     */
    fun callRegisterApi(hashMap: HashMap<String, String>){
        if (new_letter_subscribe_checkbox.isChecked) {
            hashMap["sub_news"] = "1"
            App.application.memory.saveBoolean("isSubToNewsLetter", true)

        }else{
            hashMap["sub_news"] = "0"
            App.application.memory.saveBoolean("isSubToNewsLetter", false)

        }
        // Sends whatever string memory currently holds under "fcm_token".
        hashMap["fcm_token"]= App.application.memory.getString("fcm_token")

        PublicMethod.ShowProgressDialog(this)
        val mCall: Call<LoginResponse> = ApiClient.getSbAppInterface().register(hashMap)
        mCall.enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                PublicMethod.DismissProgress()
                try {
                    if (response.isSuccessful && response.body() != null) {
                        if (response.body()!!.code != null && response.body()!!.code == 1) {
                            if (response.body()!!.data.size > 0) {

                                // The success path matches login apart from the extra tracker and
                                // signup events; the newsletter flag was already stored before the
                                // call.
                                PublicMethod.sendTrackerEvent(8, Constants.signup_successful)

                                PublicMethod.logSimpleEvent(Constants.signup_successful)

                                App.application.memory.saveString(App.USER_EMAIL, response.body()!!.data[0].email)
                                App.application.memory.saveString(App.USER_NAME, response.body()!!.data[0].firstname)
                                App.application.memory.saveString(App.USER_ID, response.body()!!.data[0].id)

                                val mIntent = Intent(this@SignIn, PinActivity::class.java)
                                mIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                mIntent.putExtra(AppModel.APP_PACKAGE_NAME, packageName)
                                mIntent.putExtra(PinActivity.PIN_BEHAVOUR, PinActivity.PIN_BEHAVIOUR_SET_PIN)
                                startActivity(mIntent)
                                finish()

                            } else {
                                PublicMethod.showToastOnly(this@SignIn, response.body()!!.message.toString(), R.string.error)
                            }
                        } else {
                            PublicMethod.showToastOnly(this@SignIn, response.body()!!.message.toString(), R.string.error)
                        }
                    } else {
                        PublicMethod.showErrorMsg(this@SignIn)
                    }
                } catch (e: Exception) {
                    PublicMethod.showErrorMsg(this@SignIn)
                    e.printStackTrace()
                }

            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                PublicMethod.DismissProgress()
                PublicMethod.showErrorMsg(this@SignIn)
            }
        })
    }

    /**
     * Handles only non-null data carrying RC_SIGN_IN, so a result with no data is ignored without
     * a message. A task that is not successful shows a short toast instead of reaching
     * handleSignInResult.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null && requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)

            if (task.isSuccessful)
                handleSignInResult(task)
            else
                Toast.makeText(this, "error while logging", Toast.LENGTH_SHORT).show()

        }

    }

}
