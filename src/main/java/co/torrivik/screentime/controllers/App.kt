/*
 * Holds the process-wide Application object: onCreate stores a static reference to it, configures
 * the tracker, creates the preferences helper, starts mobile ads and builds the app-open manager.
 * The companion holds shared preference keys and flags that other code reads through App.app or
 * directly. Firebase analytics and the Volley queue are each created lazily on first use and then
 * reused. sendJsonNetworkRequest posts JSON tagged with its URL, first cancelling any pending
 * request with that same tag.
 */
package co.torrivik.screentime.controllers

import android.app.Application
import android.text.TextUtils
import android.util.Log
import co.torrivik.screentime.R
import co.torrivik.screentime.helpers.AppOpenManager
import co.torrivik.screentime.helpers.MemoryHelper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.kochava.base.Tracker
import org.json.JSONObject

class App : Application() {
    var isAlreadyShown = false
    val TAG = "myApplication"
    var volleyRequestQueue: RequestQueue? = null
    val PREFERENCES = "MyPreferences"
    companion object {
        /**
         * Set in onCreate, so reading it or app before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var application: App
        var analytics: FirebaseAnalytics? = null
        val app get() = application
        var isProPopupShowed = false


        val STAY_AWAY_FILE_FOLDER_NAME = "StayAway"

        val BASE_URL = "https://"

        // For Memory
        val IS_SUBCRIBED = "is_subscribed"
        val USER_EMAIL = "user_email"

        val FIRST_TIME = "FIRST_TIME"


        val USER_SOCIAL = "user_social"
        val USER_NAME = "user_name"
        val USER_ID = "user_id"
        val USER_PURCHASE_DETAIL = "USER_PURCHASE_DETAIL"
        val DOWNTIME_START_MEMORY_KEY = "downtimeStart"
        val DOWNTIME_MM_START_MEMORY_KEY = "downtimeMMStart"
        val DOWNTIME_END_MEMORY_KEY = "downtimeEnd"
        val DOWNTIME_MM_END_MEMORY_KEY = "downtimeMMEnd"
        val T_USER_FIREBASE = "T_USER_FIREBASE"

        //For Notification
        val WEEKLY_NOTIFY_TIME = "WEEKLY_NOTIFY_TIME"
        val TURN_OFF_STATUS_MEMORY_KEY = "turn_off_status"

        val APP_LIMIT_CALL = "app_limit_call"

        val SERVICE_APP_PACKAGE_NAME = "APP_PACKAGE_NAME"
        val SERVICE_FORBIDEN_CAUSE = "FORBIDEN_CAUSE"
        val currentUnlockCount = "current_unlock"
        val oldUnlockTime = "oldUnlockTime"
        val unlockCountList = "unlockCountList"
        val PACKAGE_NAME_GOOGLE_QUICK_SEARCHBOX = "com.google.android.googlequicksearchbox"

    }

    var appOpenManager: AppOpenManager? = null
    lateinit var memory: MemoryHelper

    override fun onCreate() {
        super.onCreate()
        Log.d("AppOpenManager", "on create called application")
        isAlreadyShown = false
       application = this
        // Tracker setup failures are caught and printed, so the rest of onCreate still runs.
        try {
            Tracker.configure(
                Tracker.Configuration(applicationContext)
                    .setAppGuid(getString(R.string.kochva_app_id))
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        memory = MemoryHelper(applicationContext, "StayAwayPrefs")
        MobileAds.initialize(
            this
        ) { }
        appOpenManager = AppOpenManager(this)
    }

    //Analytics
    fun getInstanceAnalytics(): FirebaseAnalytics? {
        // Stored in the companion, so every later call returns the same instance.
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(applicationContext)
        }
        return analytics
    }

    fun sendJsonNetworkRequest(
        url: String, params: JSONObject, successListener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener
    ) {
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST,
            url,
            params,
            successListener,
            errorListener
        )

        // Timeout is 3 * 100000 = 300000 ms per attempt, with Volley's default retry count and
        // backoff multiplier.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            3 * 100000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // Cancelling by the URL tag first drops an earlier request to the same URL that is still
        // pending, so its listeners are not called and only the newest one can be delivered.
        cancelPendingRequests(url)
        addToRequestQueue(jsonObjectRequest, url)
    }

    private fun getRequestQueue(): RequestQueue? {
        // Built once from the application context, so one queue serves the whole process.
        if (volleyRequestQueue == null) {
            volleyRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return volleyRequestQueue
    }

    private fun <T> addToRequestQueue(req: Request<T>, tag: String?) {
        // A null or empty tag falls back to TAG, so such requests share the tag "myApplication".
        req.tag = if (TextUtils.isEmpty(tag)) TAG else tag
        getRequestQueue()?.add(req)
    }

    private fun cancelPendingRequests(tag: String) {
        // Cancels every queued or in-flight request whose tag equals the given string.
        getRequestQueue()?.cancelAll(tag)
    }
}
