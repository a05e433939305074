package com.google.android.gms.ads;

/*
 * Stand-in for the Google Mobile Ads SDK (no served version has the old InterstitialAd together with
 * this AppOpenAd API). There is no ad network here: every load ends in its failure callback, and
 * nothing is ever loaded or shown.
 */
public class AdRequest {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /**
     * Logs the request under the tag "AdsStandIn" and posts its failure to the main thread, where
     * the listener set by then hears it.
     */
    public static void failDGLoad(String what, Runnable onFailure) {
        android.util.Log.i("AdsStandIn", what);
        new android.os.Handler(android.os.Looper.getMainLooper()).post(onFailure);
    }
}
