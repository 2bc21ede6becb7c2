// Stand-in for the Google Mobile Ads SDK (interstitial.InterstitialAd): a blank interstitial ad (see
// BlankFullScreenAd).
package com.google.android.gms.ads.interstitial;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.BlankFullScreenAd;

public class InterstitialAd extends BlankFullScreenAd {

    private InterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        load(context, adUnitId, request, InterstitialAd::new, callback::onAdLoaded, callback::onAdFailedToLoad);
    }
}
