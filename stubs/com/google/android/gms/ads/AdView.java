package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/*
 * Stand-in for the Google Mobile Ads SDK (no served version has the old InterstitialAd together with
 * this AppOpenAd API). There is no ad network here: every load ends in its failure callback, and
 * nothing is ever loaded or shown.
 */
public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        AdRequest.failDGLoad("AdView.loadAd", () -> {
            if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        });
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }
}
