/*
 * Lets a signed-in user change their name and email. The fields start with the values held in App
 * memory. Pressing the register button validates the input locally, checks for a connection, and
 * then sends both values with the stored user id to the editProfile endpoint. Only when the server
 * answers with code 1 are the new values saved to memory and the screen closed. Every other
 * outcome shows an error and keeps the user's input.
 */
package co.torrivik.screentime

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.helpers.Constants
import co.torrivik.screentime.helpers.PublicMethod
import co.torrivik.screentime.models.LoginResponse
import co.torrivik.screentime.rest.ApiClient
import kotlinx.android.synthetic.main.activity_edit_profile.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditProfile : MyBaseActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        initView()
        setClick()
    }

    private fun setClick() {

        // The register button is the only path to the network call, and it always goes through
        // validate first.
        btn_register.setOnClickListener {
            validate()
        }
        // Opens the password reset screen; FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance on
        // the back stack if one exists.
        btn_pwd.setOnClickListener {
            startActivity(
                Intent(this, ResetPassword::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
        backButton.setOnClickListener { onBackPressed() }
    }

    /**
     * Checks run in order and stop at the first failure, which marks that field and focuses it.
     * For example, an empty name with a malformed email flags only the name.
     */
    private fun validate() {
        if(edt_name.text.toString().isEmpty()){
            edt_name.error = "Required"
            edt_name.requestFocus()
            return
        }
        else if(edt_email.text.toString().isEmpty()){
            edt_email.error = "Required"
            edt_email.requestFocus()
            return
        }
        else if(Patterns.EMAIL_ADDRESS.matcher(edt_email.text.toString()).matches().not()){
            edt_email.error = "Email not valid"
            edt_email.requestFocus()
            return
        }
        else if (PublicMethod.isConnected(this@EditProfile)) {
            // internet call
            editApi()
        } else {
            PublicMethod.showNetworkToast(this@EditProfile)
        }
    }

    private fun initView() {
        //LOG EVENT
        PublicMethod.logSimpleEvent(Constants.profile_settings)
        toolbarTitle.text = getString(R.string.profile_settings)
        // Prefills from memory, so the fields show whatever editApi last saved.
        edt_name.setText(App.application.memory.getString(App.USER_NAME))
        edt_email.setText(App.application.memory.getString(App.USER_EMAIL))
    }
    private fun editApi() {
        // The progress dialog is dismissed in both onResponse and onFailure, so every outcome
        // removes it.
        PublicMethod.ShowProgressDialog(this)
        val sbAppInterface = ApiClient.getSbAppInterface()
        // Arguments go in the order email, name, user id, and the user id comes from memory.
        sbAppInterface.editProfile(edt_email.text.toString(),edt_name.text.toString(),App.application.memory.getString(App.USER_ID)).enqueue(object : Callback<LoginResponse?> {
            override fun onResponse(call: Call<LoginResponse?>, response: Response<LoginResponse?>) {
                PublicMethod.DismissProgress()
                if (response.isSuccessful && response.body() != null) {
                    // Memory is updated only after the server accepts the change, so a rejected
                    // edit leaves the stored name and email as they were.
                    if (response.body()!!.code == 1) {
                        App.application.memory.saveString(App.USER_EMAIL, edt_email.text.toString())
                        App.application.memory.saveString(App.USER_NAME, edt_name.text.toString())
                        finish()
                    } else if(response.body()!!.message is String) {
                        PublicMethod.showToastOnly(this@EditProfile, response.body()!!.message.toString(), R.string.error)
                    } else PublicMethod.showErrorMsg(this@EditProfile)

                } else {
                    PublicMethod.showErrorMsg(this@EditProfile)
                }
            }

            // Transport failures, such as no response, end here and show the generic error.
            override fun onFailure(call: Call<LoginResponse?>, t: Throwable) {
                PublicMethod.DismissProgress()
                PublicMethod.showErrorMsg(this@EditProfile)
            }
        })
    }
}
