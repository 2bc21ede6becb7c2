/*
 * Stores the given token under T_USER_FIREBASE only when the held call is not canceled and the
 * response succeeds with a body whose code is 1; a code of 0 stores nothing. The cancel check uses
 * the call given to the constructor, not the one passed to onResponse. A failure is only logged.
 */
package co.torrivik.screentime

import android.util.Log
import co.torrivik.screentime.controllers.App
import co.torrivik.screentime.models.LoginResponse
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TokenApiCallback internal constructor(private val call: Call<*>,private val token:String) :
    Callback<LoginResponse> {
    override fun onResponse(calls: Call<LoginResponse>, response: Response<LoginResponse>) {
        Log.e(">>>>>",Gson().toJson(response.body()))
        if (!call.isCanceled) {
            if (response.isSuccessful && response.body() != null) {
                val model = response.body()
                if (model!!.code != null && model.code == 1) {
                    App.application.memory.saveString(App.T_USER_FIREBASE,token)
                }
            }
        }
    }

    override fun onFailure(calls: Call<LoginResponse>, t: Throwable) {
        Log.e(">>>>>","ereroro")
    }
}
