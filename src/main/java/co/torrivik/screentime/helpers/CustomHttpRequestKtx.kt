package co.torrivik.screentime.helpers

import co.torrivik.screentime.rest.ApiClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Posts params to the SBAppInterface call of the given name and hands the reply text to the
 * listener: the body on success, the error body or the failure's message otherwise.
 */
object CustomHttpRequestKtx {

    fun sendHttpRequest(params: Map<String, String>, name: String, listener: GetResultFromHttpReq) {
        val api = ApiClient.getSbAppInterface()
        val call = when (name) {
            "verifyAndroidRecepitReal" -> api.verifyAndroidRecepitReal(params)
            "changeNewsSubStatus" -> api.changeNewsSubStatus(params)
            else -> {
                listener.onFail("Unknown request: $name")
                return
            }
        }
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Retrofit has already buffered the body, so reading it here does no I/O
                if (response.isSuccessful) listener.onSuccess(response.body()?.string() ?: "")
                else listener.onFail(response.errorBody()?.string() ?: "HTTP ${response.code()}")
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                listener.onFail(t.toString())
            }
        })
    }
}
