/*
 * Callback for ad loads: receives a UnifiedAd on success or an error message on failure.
 */
package com.dalnofen.ads;

public interface AdLoadingListener {
    void onAdLoaded(UnifiedAd ad);

    void onAddLoadingFailed(String errorMsg);
}
