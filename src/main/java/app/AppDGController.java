/*
 * Application subclass that sets up the ad SDKs when the process starts. It manages two kinds of
 * AdMob ads: an interstitial kept loaded in a static field, and an app-open ad shown when the app
 * comes back to the foreground. It registers itself for activity callbacks, which keep
 * currentDGActivity pointing at the latest started or resumed activity. It is also a process
 * lifecycle observer, whose onStart shows the app-open ad unless the current activity is
 * SplashDGActivity or the purchase flag is set. A connectivity receiver retries both ad loads, and
 * the class also hands the rest of the app one shared DataDGSavingPrefs instance and the in-memory
 * purchase flag.
 */
package app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.galrilix.gps.speedometer.R;
import com.galrilix.gps.speedometer.odometer.speedalert.ParentDGActivity;
import com.galrilix.gps.speedometer.odometer.speedalert.SplashDGActivity;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import helpers.NetworkDGUtil;

public class AppDGController extends Application implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    public static final String PRODUCT_ID = "remove_ads";
    public static String IS_ADS_FREE_VERSION = "is_in_app_purchased";
    static InterstitialAdListener fbAdsDGListener;
    public static com.google.android.gms.ads.InterstitialAd mInterstitialDGAd;
    private static InterstitialAd mFBInterstitialDGAd;
    /**
     * Set true when the app-open ad appears and false when it is dismissed, so
     * showAppOpenAdDGIfAvailable does not show a second ad over the first.
     */
    private static boolean isShowingAd = false;
    /**
     * A single instance created when the class loads. Every caller of getDataDGSavingPrefs shares
     * it, along with its per-call fields.
     */
    private static DataDGSavingPrefs dataDGSavingPrefs = new DataDGSavingPrefs();
    /**
     * Set in onActivityResumed whenever the resumed activity is a ParentDGActivity. The
     * interstitial's close handler notifies it.
     */
    public static CustomAdMobInterstitialAdListener customAdMobDGInterstitialAdListener;
    /**
     * Assigned in onCreate, so getInstance returns null before the Application is created.
     */
    private static AppDGController mInstance;

    /**
     * Loaded from preferences in onCreate. setIsInAppPurchased changes only this in-memory value,
     * not the stored preference.
     */
    public static boolean isInAppPurchased = false;
    public static boolean goToSaved;
    public static SharedPreferences sharedPreferences;
    private static Context sDGContext;

    /**
     * null means no app-open ad is loaded. The load callback sets it, and dismissing the ad clears
     * it.
     */
    private AppOpenAd appOpenDGAd = null;
    private AppOpenAd.AppOpenAdLoadCallback appOpenDGAdLoadCallback;
    private Activity currentDGActivity;
    private String TAG = "AppStart";

    public static synchronized AppDGController getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        sDGContext = getApplicationContext();
        registerActivityLifecycleCallbacks(this);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        mInterstitialDGAd = new com.google.android.gms.ads.InterstitialAd(this);
        // The ad unit ID must be set before loadAdDGMobIntersAd calls loadAd, so this order in
        // onCreate matters.
        mInterstitialDGAd.setAdUnitId(sDGContext.getString(R.string.interstitial));
        loadAdDGMobIntersAd();
        fetchDGAppOpenAd();
        // The purchase flag is read from the "SpeedometerDGA" file, where the billing checks of
        // SplashDGActivity and MainDGActivity write it through DataDGSavingPrefs.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(sDGContext);
        // With no stored value the flag defaults to false, so app-open ads are shown until a
        // purchase is recorded.
        isInAppPurchased = dataDGSavingPrefs.getBooleanPrefValue(sDGContext, IS_ADS_FREE_VERSION, false);
        AudienceNetworkAds.initialize(this);
        AdSettings.addTestDevice("TEST_DEVICE_ID");
        // networkChangeReceiver is a field initializer, so it already exists when onCreate
        // registers it.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // After this, each process-level ON_START event calls onStart below.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public static boolean isIsInAppPurchased() {
        return isInAppPurchased;
    }

    public static void setIsInAppPurchased(boolean isInAppPurchased) {
        AppDGController.isInAppPurchased = isInAppPurchased;
    }

    /**
     * On each connectivity broadcast, both ads are reloaded unless NetworkDGUtil reports exactly
     * "Not connected to Internet". fetchDGAppOpenAd returns early if an ad is already held, but
     * loadAdDGMobIntersAd always issues a new request.
     */
    BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = NetworkDGUtil.getConnectivityStatusString(context);

            if (!status.equals("Not connected to Internet")) {
                loadAdDGMobIntersAd();
                fetchDGAppOpenAd();
            }
        }
    };

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        if (currentDGActivity instanceof SplashDGActivity || isIsInAppPurchased()) return;
        showAppOpenAdDGIfAvailable(currentDGActivity);
    }

    /**
     * Checks only that an ad object is held; nothing here tracks its age.
     */
    public boolean isAdAvailable() {
        return appOpenDGAd != null;
    }

    public void fetchDGAppOpenAd() {
        // This early return keeps an ad that has already loaded from being replaced.
        if (isAdAvailable()) return;
        appOpenDGAdLoadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAppOpenAdLoaded(AppOpenAd appOpenAd) {
                        super.onAppOpenAdLoaded(appOpenAd);
                        // A failed load leaves appOpenDGAd null, so the next fetch or show attempt
                        // starts a new load.
                        appOpenDGAd = appOpenAd;
                    }

                    @Override
                    public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAppOpenAdFailedToLoad(loadAdError);
                    }
                };

        AdRequest request = getAdRequest();
        AppOpenAd.load(this, getString(R.string.openAppID), request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, appOpenDGAdLoadCallback);
    }

    public void showAppOpenAdDGIfAvailable(final Activity activity) {
        // When no ad can be shown, this path requests one for later and returns without showing
        // anything.
        if (isShowingAd || !isAdAvailable()) {
            fetchDGAppOpenAd();
            return;
        }

        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // The ad must be cleared before fetchDGAppOpenAd runs; otherwise
                        // isAdAvailable would still be true and the fetch would return without
                        // loading a new ad.
                        appOpenDGAd = null;
                        isShowingAd = false;
                        fetchDGAppOpenAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        isShowingAd = true;
                    }
                };
        appOpenDGAd.show(activity, fullScreenContentCallback);
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentDGActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentDGActivity = activity;
        if (activity instanceof ParentDGActivity) {
            customAdMobDGInterstitialAdListener = (ParentDGActivity) activity;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears the reference when any activity is destroyed; the next onActivityStarted or
        // onActivityResumed sets it again.
        currentDGActivity = null;
    }

    /**
     * Each call issues a new request and replaces the listener. On close, the listener loads the
     * next interstitial and then tells the resumed ParentDGActivity.
     */
    private void loadAdDGMobIntersAd() {
        mInterstitialDGAd.loadAd(new AdRequest.Builder().build());
        mInterstitialDGAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                mInterstitialDGAd.loadAd(new AdRequest.Builder().build());
                if (customAdMobDGInterstitialAdListener != null) {
                    customAdMobDGInterstitialAdListener.onInterstitialAdClosed();
                }
            }
        });
    }

    public static InterstitialAd getFBInterstitialAd() {
        return mFBInterstitialDGAd;
    }

    public static DataDGSavingPrefs getDataDGSavingPrefs() {
        return dataDGSavingPrefs;
    }

    /**
     * ParentDGActivity implements this interface, which is how the shared interstitial reports a
     * close to the screen that showed it.
     */
    public interface CustomAdMobInterstitialAdListener {
        void onInterstitialAdClosed();

        void onFBInterstitialAdClosed();
    }

    public static void setBanner(Activity context) {
    }
}
