/*
 * Splash screen that counts its launches in a preference, connects to billing to refresh the
 * ad-free flag from existing "remove_ads" in-app purchases, and shows a banner unless the app is
 * already marked purchased. After onResume it waits one second, then polls every 500 ms for a
 * loaded interstitial, up to eleven checks in all (about six seconds). With an ad ready it reveals
 * a Skip button that shows the ad, and closing the ad leads to MainDGActivity; otherwise it goes
 * there directly.
 */
package com.galrilix.gps.speedometer.odometer.speedalert;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import app.AppDGConfig;
import app.AppDGController;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class SplashDGActivity extends ParentDGActivity {
    /**
     * Number of polls made so far; it is not reset in onResume, so after a pause the wait
     * continues with only the polls that are left.
     */
    int tries;
    // Runs the wait's polling; onPause drops what it still has queued.
    Handler splashDGHandler = new Handler();
    Button btnDGASkip;
    private BillingClient myBillingDGClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_splash_d_g);
        btnDGASkip = findViewById(R.id.btnSkip);
        // Read, incremented and written back, so the stored value counts how many times this
        // screen has been created.
        int maxCount = dataDGSavingPrefs.getIntPrefValue(context, AppDGConfig.COUNTER_FOR_FIRST_TIME_RATINGS_DIALOG);
         maxCount++;
        dataDGSavingPrefs.setIntPrefValue(context, AppDGConfig.COUNTER_FOR_FIRST_TIME_RATINGS_DIALOG, maxCount);
        // The purchase-update listener is empty; only purchases that already exist when setup
        // finishes are looked at.
        myBillingDGClient = BillingClient.newBuilder(SplashDGActivity.this)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                    }
                }).enablePendingPurchases().build();
        myBillingDGClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On a successful setup, any purchase whose first SKU is "remove_ads" goes through
                // handleDGPurchase; if none matches, the ad-free flag is cleared in both
                // preferences and controller. A null list or a failed setup leaves the flag as it
                // was.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Purchase.PurchasesResult queryPurchase = myBillingDGClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if (queryPurchase.getPurchasesList() != null) {
                        boolean isPurchased = false;
                        List<Purchase> purchaseslist = queryPurchase.getPurchasesList();
                        for (Purchase purchase : purchaseslist) {
                            if (purchase.getSkus() != null && purchase.getSkus().get(0) != null && purchase.getSkus().get(0).equals("remove_ads")) {
                                handleDGPurchase(purchase);
                                isPurchased = true;
                            }
                        }
                        if (!isPurchased) {
                            dataDGSavingPrefs.setBooleanPrefValue(context, AppDGController.IS_ADS_FREE_VERSION, false);
                            AppDGController.setIsInAppPurchased(false);
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
        ImageView ivLogo = findViewById(R.id.ivLogo);
        Glide.with(context).
                load(R.drawable.icon).into(ivLogo);
        AdView mAdView = findViewById(R.id.adView);

        // Billing finishes asynchronously, so this decision uses the flag as it stands now; a
        // later billing result does not change the banner on this screen.
        if (!AppDGController.isIsInAppPurchased()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * With no purchase and no loaded ad, the first call (tries 1) through the tenth repost
     * themselves 500 ms apart; the eleventh call, or an earlier one once the ad is loaded or the
     * app is purchased, takes the else branch.
     */
    private void verifyAndDGGoToMainActivity() {
        if (++tries < 11 && !AppDGController.isIsInAppPurchased() && (AppDGController.mInterstitialDGAd == null || !AppDGController.mInterstitialDGAd.isLoaded())) {
            splashDGHandler.postDelayed(this::verifyAndDGGoToMainActivity, 500);
        } else {
            if (!AppDGController.isIsInAppPurchased() && AppDGController.mInterstitialDGAd != null && AppDGController.mInterstitialDGAd.isLoaded()) {
                btnDGASkip.setVisibility(View.VISIBLE);
                // Leaving the splash is left to onInterstitialAdClosed once the shown ad is
                // dismissed.
                btnDGASkip.setOnClickListener(view -> AppDGController.mInterstitialDGAd.show());
            } else {
                goToMainDGActivity();
            }
        }
    }

    /**
     * A purchased item sets the ad-free flag and is acknowledged if it has not been already, with
     * the result ignored; any other state, such as pending, clears the flag.
     */
    void handleDGPurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            dataDGSavingPrefs.setBooleanPrefValue(context, AppDGController.IS_ADS_FREE_VERSION, true);
            AppDGController.setIsInAppPurchased(true);
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().
                        setPurchaseToken(purchase.getPurchaseToken()).build();
                AcknowledgePurchaseResponseListener listener = billingResult -> {
                };
                myBillingDGClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
            }
        } else {
            dataDGSavingPrefs.setBooleanPrefValue(context, AppDGController.IS_ADS_FREE_VERSION, false);
            AppDGController.setIsInAppPurchased(false);


        }
    }

    @Override
    public void onFBInterstitialAdClosed() {

    }

    /**
     * Called after the interstitial shown from the Skip button closes.
     */
    @Override
    public void onInterstitialAdClosed() {
        goToMainDGActivity();
    }


    private void goToMainDGActivity() {
        Intent intent = new Intent(context, MainDGActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first check runs one second after each resume.
        splashDGHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                verifyAndDGGoToMainActivity();
            }
        }, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops queued checks so no navigation happens while the screen is not in front.
        splashDGHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }
}
