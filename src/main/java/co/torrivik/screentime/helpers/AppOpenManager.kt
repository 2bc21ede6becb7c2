/*
 * Keeps at most one loaded ad and one load in flight: fetchAd is the only place a load starts, and
 * it returns while either one exists. The lifecycle callbacks track the latest started or resumed
 * activity, so showAdIfAvailable has a host to show the ad over. When the ad or the host is
 * missing, it starts a load instead, and onAdLoaded shows the ad if is_main is still set. When the
 * ad is dismissed or fails to show, it is dropped and is_main is cleared, so the next showing
 * needs both a new load and a new request.
 */
package co.torrivik.screentime.helpers

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import co.torrivik.screentime.controllers.App
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

/**
 * Loads one app-open ad when the App starts and shows it over the current activity when the
 * dashboard asks (is_main set, then showAdIfAvailable). An ad that is still loading is shown as soon
 * as it arrives. It shows once per App run: the dashboard sets App.isAlreadyShown before it asks.
 */
class AppOpenManager(private val app: App) : Application.ActivityLifecycleCallbacks {

    /**
     * Set by the caller before showAdIfAvailable. Both the show path and onAdLoaded check it, and
     * finish clears it.
     */
    var is_main = false
    private var appOpenAd: AppOpenAd? = null
    private var isLoading = false
    private var currentActivity: Activity? = null

    init {
        app.registerActivityLifecycleCallbacks(this)
        fetchAd()
    }

    private fun fetchAd() {
        if (appOpenAd != null || isLoading) return
        isLoading = true
        AppOpenAd.load(app, AD_UNIT_ID, AdRequest.Builder().build(), object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                isLoading = false
                appOpenAd = ad
                // An ad that finishes loading after the dashboard asked is shown here right away,
                // without a second request.
                if (is_main) showAdIfAvailable()
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                isLoading = false
                Log.d(TAG, "app open ad failed to load: ${error.message}")
            }
        })
    }

    fun showAdIfAvailable() {
        if (!is_main) return
        val ad = appOpenAd
        val activity = currentActivity
        // The activity is null when the tracked activity has been destroyed and no other has
        // started since; a load starts instead and the ad waits for the next request or for
        // onAdLoaded.
        if (ad == null || activity == null) {
            fetchAd()
            return
        }
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                Log.d(TAG, "app open ad shown")
            }

            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "app open ad dismissed")
                // No new load starts here. The next one begins only when showAdIfAvailable finds
                // no ad.
                finish()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.d(TAG, "app open ad failed to show: ${adError.message}")
                finish()
            }
        }
        ad.show(activity)
    }

    private fun finish() {
        appOpenAd = null
        is_main = false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    /**
     * Compared by identity, so the late destroy of an older activity does not clear a newer
     * activity that is already tracked.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (currentActivity === activity) currentActivity = null
    }

    companion object {
        const val TAG = "AppOpenManager"
        const val AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    }
}
