package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/*
 * Stand-in for the Google Mobile Ads SDK (no served version has the old InterstitialAd together with
 * this AppOpenAd API). There is no ad network here: every load ends in its failure callback, and
 * nothing is ever loaded or shown.
 */
public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
