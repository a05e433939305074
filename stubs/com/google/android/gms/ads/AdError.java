package com.google.android.gms.ads;

/*
 * Stand-in for the Google Mobile Ads SDK (no served version has the old InterstitialAd together with
 * this AppOpenAd API). There is no ad network here: every load ends in its failure callback, and
 * nothing is ever loaded or shown.
 */
public class AdError {
}
