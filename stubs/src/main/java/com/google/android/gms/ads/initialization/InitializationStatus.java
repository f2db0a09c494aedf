/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: just enough for
 * MainActivity to run. No ad is fetched or shown.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
