// Stand-in for the Google Mobile Ads SDK: what its blank full-screen ads (interstitial.InterstitialAd,
// appopen.AppOpenAd) share. Loading answers on the main looper; show() reports shown, then
// dismissed, through the FullScreenContentCallback. An ad shows once; a second show() reports a
// failure to show.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.function.Consumer;
import java.util.function.Function;

public abstract class BlankFullScreenAd {
    private static final String TAG = "BlankFullScreenAd";

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    protected BlankFullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Hands a new ad of the caller's kind to loaded, or a LoadAdError to failed, on the main looper. */
    protected static <T> void load(Context context, String adUnitId, AdRequest request,
                                   Function<String, T> create, Consumer<T> loaded, Consumer<LoadAdError> failed) {
        if (context == null || request == null || TextUtils.isEmpty(adUnitId)) {
            post(() -> failed.accept(
                    new LoadAdError(1, "Invalid request: context, request and ad unit id are needed.", AdError.DOMAIN)));
            return;
        }
        post(() -> {
            Log.d(TAG, "blank ad loaded for " + adUnitId);
            loaded.accept(create.apply(adUnitId));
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
