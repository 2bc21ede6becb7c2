// Stand-in for the Google Mobile Ads SDK (appopen.AppOpenAd): a blank app-open ad (see
// BlankFullScreenAd).
package com.google.android.gms.ads.appopen;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.BlankFullScreenAd;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd extends BlankFullScreenAd {

    private AppOpenAd(String adUnitId) {
        super(adUnitId);
    }

    /** Told on the main looper whether AppOpenAd.load gave an ad. */
    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd appOpenAd) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        load(context, adUnitId, request, AppOpenAd::new, callback::onAdLoaded, callback::onAdFailedToLoad);
    }
}
