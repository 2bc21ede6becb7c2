// Stand-in for the Google Mobile Ads SDK (interstitial.InterstitialAdLoadCallback): told on the main
// looper whether InterstitialAd.load gave an ad.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
