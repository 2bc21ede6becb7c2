/*
 * Collects a name, email and description from a form and, when the device is online, posts them as
 * a feature request through the app's REST client. onCreate sets the layout, then the toolbar
 * title, then the click listeners. The submit listener stops at the first failing check, marks
 * that field with an error and focuses it. sendApi shows a progress dialog that both callbacks
 * dismiss before reporting: a body with code 1 opens a success dialog whose confirm button closes
 * the screen, and other outcomes show a toast or a generic error.
 */
package co.torrivik.screentime

import android.os.Bundle
import android.util.Patterns

import co.torrivik.screentime.helpers.OnConfirmDialogClickListener
import co.torrivik.screentime.helpers.PopupHelper
import co.torrivik.screentime.helpers.PublicMethod
import co.torrivik.screentime.helpers.openAlertDialog
import co.torrivik.screentime.models.LoginResponse
import co.torrivik.screentime.rest.ApiClient

import java.util.HashMap
import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_feature_request.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestFeauterActivity : MyBaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feature_request)

        initView()
        setClick()

    }

    private fun setClick() {
        backButton.setOnClickListener { finish() }
        btn_submit.setOnClickListener {

            // Checks run in screen order: name, email present, email format, message. Only the
            // first failure is shown, so a blank name plus a bad email shows just the name error.
            if (edt_name.text.toString().trim().isEmpty()) {
                edt_name.setError(getString(R.string.error_name))
                edt_name.requestFocus()
            } else if (edt_email.text.isNullOrBlank()) {
                edt_email.setError(getString(R.string.error_name))
                edt_email.requestFocus()
            } else
                if (!Pattern.matches(Patterns.EMAIL_ADDRESS.pattern(), edt_email.text.trim())) {
                    edt_email.setError(getString(R.string.error_email))
                    edt_email.requestFocus()
                } else if (edt_msg.text.toString().trim().isEmpty()) {
                    edt_msg.setError(getString(R.string.error_name))
                    edt_msg.requestFocus()
                } else if (PublicMethod.isConnected(this)) {
                    sendApi()
                } else {
                    PublicMethod.showNetworkToast(this)
                }
        }
    }

    private fun initView() {
        toolbarTitle.text = getString(R.string.request_new_feature)
    }

    private fun sendApi() {
        PublicMethod.ShowProgressDialog(this)

        // The request body carries the three fields under these keys, trimmed the same way as in
        // validation.
        val hashMap = HashMap<String, String>()
        hashMap["email"] = edt_email.text.toString().trim()
        hashMap["name"] = edt_name.text.toString().trim()
        hashMap["desc"] = edt_msg.text.toString().trim()

        // Retrofit runs the call in the background and, on Android, delivers these callbacks on
        // the main thread, so they can update views and dialogs.
        ApiClient.getSbAppInterface().requestFeture(hashMap).enqueue(object :
            Callback<LoginResponse> {
            override fun onResponse(
                call: Call<LoginResponse>,
                response: Response<LoginResponse>
            ) {
                PublicMethod.DismissProgress()

                // Success needs both a 2xx status and a parsed body; any other response goes to
                // the generic error message.
                if (response.isSuccessful && response.body() != null) {
                    // A null code, or any value other than 1, skips the success dialog and falls
                    // through to the branches below.
                    if (response.body()?.code?.equals(1) == true) {
                        if (response.body()?.code?.equals(1) == true) {
                            val message = response.body()!!.message
                            openAlertDialog(
                                this@RequestFeauterActivity,
                                R.string.success,
                                message,
                                R.string.act_forbiden_app_ok,
                                object : OnConfirmDialogClickListener {
                                    // Only the confirm action closes the screen; any other action
                                    // leaves the form open with its text.
                                    override fun onDialogButtonClicked(action: Int) {
                                        when (action) {
                                            PopupHelper.DIALOG_ACTION_YES -> {
                                                finish()
                                            }
                                            PopupHelper.DIALOG_ACTION_NO -> {
                                            }
                                        }
                                    }
                                })
                        } else {
                            val message = response.body()!!.message
                            PublicMethod.showToastOnly(
                                this@RequestFeauterActivity,
                                message,
                                R.string.error
                            )
                        }
                    } else if (response.body()!!.message is String) {
                        PublicMethod.showToastOnly(
                            this@RequestFeauterActivity,
                            response.body()!!.message.toString(),
                            R.string.error
                        )
                    } else {
                        PublicMethod.showErrorMsg(this@RequestFeauterActivity)
                    }
                } else {
                    PublicMethod.showErrorMsg(this@RequestFeauterActivity)
                }
            }

            // Reached when the request could not be sent or the response could not be read. The
            // progress dialog is dismissed first so it does not stay on screen.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                PublicMethod.DismissProgress()
                PublicMethod.showErrorMsg(this@RequestFeauterActivity)
            }

        })

    }

}
