/*
 * Lets the signed-in user change their password by sending the old password, the new password and
 * its confirmation, together with the stored user id, to the REST client. validate checks the
 * fields in order and calls editPwdApi only when all of them pass and the device is online. The
 * callbacks dismiss the progress dialog first. A body with code 1 then opens a success dialog that
 * closes the screen on confirm, and other outcomes show a toast or a generic error.
 */
package co.torrivik.screentime

import android.os.Bundle

import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.OnConfirmDialogClickListener
import co.torrivik.screentime.helpers.PopupHelper
import co.torrivik.screentime.helpers.PublicMethod
import co.torrivik.screentime.helpers.openAlertDialog
import co.torrivik.screentime.models.LoginResponse
import co.torrivik.screentime.rest.ApiClient

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_reset_pwd.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResetPassword : MyBaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_pwd)

        initView()
        setClick()

    }

    private fun setClick() {
        btn_pwd.setOnClickListener { validate() }
        backButton.setOnClickListener { onBackPressed() }
    }

    private fun validate() {
        // Only a zero-length field fails; a field holding just spaces passes this check.
        if (edt_oldpwd.text.toString().length == 0) {
            edt_oldpwd.setError("Required")
            edt_oldpwd.requestFocus()
        } else if (edt_pwd.text.toString().length == 0) {
            edt_pwd.setError("Required")
            edt_pwd.requestFocus()
        } else if (edt_pwd.text.toString() != edt_cpwd.text.toString()) {
            edt_cpwd.setError("Password not match")
            edt_cpwd.requestFocus()
        } else if (PublicMethod.isConnected(this)) {
            editPwdApi()
        } else {
            PublicMethod.showNetworkToast(this)
        }
    }

    private fun initView() {
        toolbarTitle.text = getString(R.string.reset_pwd)
    }

    private fun editPwdApi() {
        PublicMethod.ShowProgressDialog(this)

        val hashMap = HashMap<String, String>()
        hashMap["oldpassword"] = edt_oldpwd.text.toString().trim()
        hashMap["newpassword"] = edt_pwd.text.toString().trim()
        hashMap["confirmpassword"] = edt_cpwd.text.toString().trim()
        // The user id is read from the app-wide stored memory under App.USER_ID and sent with the
        // passwords so the server knows which account to change.
        hashMap["id"] = App.application.memory.getString(App.USER_ID)


        // Response handling is the same as in the feature request screen: a 2xx status with a body
        // and code 1 means success.
        ApiClient.getSbAppInterface().resetPwd(hashMap).enqueue(object :
            Callback<LoginResponse> {
            override fun onResponse(
                call: Call<LoginResponse>,
                response: Response<LoginResponse>
            ) {
                PublicMethod.DismissProgress()

                if (response.isSuccessful && response.body() != null) {
                    // A null code, or any value other than 1, skips the success dialog.
                    if (response.body()?.code?.equals(1) == true) {
                        if (response.body()?.code?.equals(1) == true) {
                            val message = response.body()!!.message
                            openAlertDialog(
                                this@ResetPassword,
                                R.string.success,
                                message,
                                R.string.act_forbiden_app_ok,
                                object : OnConfirmDialogClickListener {
                                    override fun onDialogButtonClicked(action: Int) {
                                        when (action) {
                                            // Confirming closes the screen; any other action keeps
                                            // it open.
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
                            PublicMethod.showToastOnly(this@ResetPassword, message, R.string.error)
                        }
                    } else if (response.body()!!.message is String) {
                        PublicMethod.showToastOnly(
                            this@ResetPassword,
                            response.body()!!.message.toString(),
                            R.string.error
                        )
                    } else {
                        PublicMethod.showErrorMsg(this@ResetPassword)
                    }
                } else {
                    PublicMethod.showErrorMsg(this@ResetPassword)
                }
            }

            // Transport or parse failures end here, and the user sees only the generic error
            // message.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                PublicMethod.DismissProgress()
                PublicMethod.showErrorMsg(this@ResetPassword)
            }

        })

    }


}
