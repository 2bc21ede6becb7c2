package com.dalnofen.ads;

/**
 * A loaded ad, as handed to AdLoadingListener.onAdLoaded. Declares no methods.
 */
public interface UnifiedAd {
}
