// Stand-in for the Google Mobile Ads SDK (appopen.AppOpenAd): a blank app-open ad. Loading answers on
// the main looper; show() reports shown, then dismissed, through the FullScreenContentCallback.
// An ad shows once; a second show() reports a failure to show.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd {
    private static final String TAG = "AppOpenAd";

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private AppOpenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Told on the main looper whether AppOpenAd.load gave an ad. */
    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd appOpenAd) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }

    public static void load(Context context, final String adUnitId, AdRequest request,
                            final AppOpenAdLoadCallback callback) {
        if (context == null || request == null || TextUtils.isEmpty(adUnitId)) {
            post(() -> callback.onAdFailedToLoad(
                    new LoadAdError(1, "Invalid request: context, request and ad unit id are needed.", AdError.DOMAIN)));
            return;
        }
        post(() -> {
            Log.d(TAG, "blank ad loaded for " + adUnitId);
            callback.onAdLoaded(new AppOpenAd(adUnitId));
        });
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        final FullScreenContentCallback callback = fullScreenContentCallback;
        if (shown || activity == null || activity.isFinishing()) {
            final AdError error = new AdError(shown ? 1 : 2,
                    shown ? "The ad has already been shown." : "No activity to show the ad over.", AdError.DOMAIN);
            Log.d(TAG, "not shown: " + error.getMessage());
            if (callback != null) post(() -> callback.onAdFailedToShowFullScreenContent(error));
            return;
        }
        shown = true;
        Log.d(TAG, "blank ad shown over " + activity.getClass().getSimpleName() + " (" + adUnitId + ")");
        if (callback != null) {
            post(callback::onAdShowedFullScreenContent);
            post(callback::onAdDismissedFullScreenContent);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
