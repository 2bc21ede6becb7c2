// Stand-in for the Google Mobile Ads SDK: the status handed to OnInitializationCompleteListener;
// the project reads nothing from it.
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
