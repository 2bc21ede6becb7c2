/*
 * Lets a user request a password reset by email. callForget checks the email field, first for
 * emptiness and then for format, and calls forgetApi only when the device is online. forgetApi
 * shows a progress dialog and sends the address through the Retrofit service asynchronously. The
 * callback dismisses the progress dialog first. On code 1 it shows a success alert whose confirm
 * button closes the screen; otherwise it shows the server's message or a generic error.
 */
package co.torrivik.screentime

import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import co.torrivik.screentime.helpers.OnConfirmDialogClickListener
import co.torrivik.screentime.helpers.PopupHelper
import co.torrivik.screentime.helpers.PublicMethod
import co.torrivik.screentime.helpers.openAlertDialog
import co.torrivik.screentime.models.LoginResponse
import co.torrivik.screentime.rest.ApiClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgetPassword : MyBaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.acitivity_forget)
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.forget_password)
        // The back arrow behaves like the system back action.
        findViewById<ImageView>(R.id.backButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
    }

    /**
     * Takes a View so it can serve directly as a click handler.
     */
    fun callForget(view: View) {
        // The empty check comes first, so a blank field gets "Required" rather than "Email not
        // valid"; a field holding only spaces, length 2 for example, passes this check and then
        // fails the pattern.
        if (findViewById<EditText>(R.id.edt_email).text.toString().length == 0) {
            findViewById<EditText>(R.id.edt_email).error = "Required"
            findViewById<EditText>(R.id.edt_email).requestFocus()
        } else if (!Patterns.EMAIL_ADDRESS.matcher(findViewById<EditText>(R.id.edt_email).text.toString()).matches()) {
            findViewById<EditText>(R.id.edt_email).error = "Email not valid"
            findViewById<EditText>(R.id.edt_email).requestFocus()
        } else {
            // When offline, only a network toast is shown and no request is sent.
            if (PublicMethod.isConnected(this))
                forgetApi()
            else
                PublicMethod.showNetworkToast(this)
        }
    }

    private fun forgetApi() {
        PublicMethod.ShowProgressDialog(this)

        val mService = ApiClient.getSbAppInterface()
        mService.forgetPwd(findViewById<EditText>(R.id.edt_email).text.toString()).enqueue(object : Callback<LoginResponse> {
            // Reached on a network or conversion failure, with no response to read.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                PublicMethod.DismissProgress()
                PublicMethod.showErrorMsg(this@ForgetPassword)

            }

            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                PublicMethod.DismissProgress()
                // A non-2xx status or an empty body both fall through to the generic error.
                if (response.isSuccessful && response.body() != null) {
                    // Only code 1 counts as success; any other code takes the error branch.
                    if (response.body()!!.code == 1) {
                        openAlertDialog(this@ForgetPassword, R.string.success, response.body()!!.message.toString(), R.string.act_forbiden_app_ok, object : OnConfirmDialogClickListener {
                            override fun onDialogButtonClicked(action: Int) {
                                // Only the YES action closes the screen; any other action leaves
                                // the form open for another try.
                                if (action == PopupHelper.DIALOG_ACTION_YES) {
                                    finish()
                                } else {
                                    PopupHelper.DIALOG_ACTION_NO
                                }

                            }

                        })
                    } else {
                        // A null or non-String message falls back to the generic error instead of
                        // a toast.
                        if (response.body()!!.message is String)
                            PublicMethod.showToastOnly(this@ForgetPassword, response.body()!!.message.toString(), R.string.error)
                        else
                            PublicMethod.showErrorMsg(this@ForgetPassword)
                    }
                } else {
                    PublicMethod.showErrorMsg(this@ForgetPassword)
                }
            }
        })
    }
}
