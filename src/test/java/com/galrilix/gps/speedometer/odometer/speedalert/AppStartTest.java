/*
 * Drives the app under Robolectric through AppHost and checks what each user-facing path leaves
 * behind: views, saved preferences, started intents, toasts, and counts of ad calls read from the
 * log. Robolectric gives each test a new application, and tearDown resets the screens, the service
 * and the static trip state, so results do not depend on test order. Billing is driven by building
 * Purchase objects by hand and passing them to the main screen. Some statics, such as the
 * purchased flag, are set by tests and are checked again at the start of others.
 */
package com.galrilix.gps.speedometer.odometer.speedalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.AppDGConfig;
import app.AppDGController;
import app.DataDGSavingPrefs;

/**
 * App start, splash, drawer, purchase dialog, exit dialog, rating prompt, ads and billing, with the
 * ad stand-in (nothing ever loads) and the real, unpaid billing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The Robolectric application, which is the app's AppDGController; several tests cast it to
     * that type.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Without this reset, the service's static flags and trip values would carry over into the
        // next test.
        AppHost.shutDown();
    }

    /**
     * Counts only messages that match exactly, so "AdView.loadAd" and "InterstitialAd.loadAd" are
     * counted apart. The log keeps growing during a test, so checks compare against an earlier
     * count or a known total.
     */
    private static long adRequests(String what) {
        return ShadowLog.getLogsForTag("AdsStandIn").stream().filter(log -> log.msg.equals(what)).count();
    }

    /**
     * Builds a purchase from the same JSON fields the billing library parses. Only purchaseState
     * varies; the product id, token and unacknowledged flag stay fixed.
     */
    private static Purchase removeAdsPurchase(int purchaseState) throws Exception {
        return new Purchase("{\"productId\":\"remove_ads\",\"purchaseState\":" + purchaseState
                + ",\"purchaseToken\":\"token\",\"acknowledged\":false}", "signature");
    }

    private static DialogFragment purchaseDialog(MainDGActivity main) {
        // Idling first lets pending fragment transactions commit, so a dialog just shown is found
        // and one just dismissed returns null.
        AppHost.idle(Duration.ZERO);
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("purchaseDGDialog");
    }

    @Test
    public void appStartReachesTheMainScreenWithSpeedUnitAndClock() throws Exception {
        // With no fix yet the speed reads 0.0, and with no unit saved the label reads km/h.
        MainDGActivity main = AppHost.startApp();
        assertTrue(main.speedDGATextView.isShown());
        assertEquals("0.0", main.speedDGATextView.getText().toString());
        assertEquals("km/h", main.tvUnitDGA.getText().toString());
        // The clock must be two-digit hours and minutes, for example 09:05.
        assertTrue(main.timeTextDGAView.getText().toString().matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void startRequestsAdsReadsTheAdFreeFlagAndReloadsAdsWhenConnected() {
        // No activity is started: idling alone shows what the application's own start asked for,
        // which is one load of each ad and the purchased flag off.
        AppHost.idle(Duration.ZERO);
        assertEquals(1, adRequests("InterstitialAd.loadAd"));
        assertEquals(1, adRequests("AppOpenAd.load"));
        assertFalse(AppDGController.isIsInAppPurchased());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks Wi-Fi as connected, then sends the connectivity broadcast the app listens for,
        // which should add one load of each ad.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        AppHost.idle(Duration.ZERO);
        assertEquals(2, adRequests("InterstitialAd.loadAd"));
        assertEquals(2, adRequests("AppOpenAd.load"));
        // With no active network, NetworkDGUtil reports not connected, so the second broadcast
        // must add no load.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        AppHost.idle(Duration.ZERO);
        assertEquals(2, adRequests("InterstitialAd.loadAd"));

        AppDGController.getDataDGSavingPrefs().setBooleanPrefValue(app, AppDGController.IS_ADS_FREE_VERSION, true);
        ((AppDGController) app).onCreate();
        assertTrue(AppDGController.isIsInAppPurchased());
    }

    @Test
    public void foregroundAsksForAnAppOpenAdExceptOverTheSplashOrWhenAdFree() throws Exception {
        MainDGActivity main = AppHost.startApp();
        long atStart = adRequests("AppOpenAd.load");
        // The last controller is the main screen's; the splash, launched first, comes earlier in
        // the list.
        ActivityController<?> controller = AppHost.activities.get(AppHost.activities.size() - 1);
        assertSame(main, controller.get());
        // Stopping and restarting sends the process to the background and back. The two-second
        // idle covers the delay ProcessLifecycleOwner waits before it reports the app as stopped.
        controller.pause().stop();
        AppHost.idle(Duration.ofSeconds(2));
        controller.restart().resume();
        AppHost.idle(Duration.ZERO);
        assertEquals(atStart + 1, adRequests("AppOpenAd.load"));

        // Back to the foreground from the launcher icon: the splash is in front.
        controller.pause().stop();
        AppHost.idle(Duration.ofSeconds(2));
        Context app = RuntimeEnvironment.getApplication();
        // The splash launched after the stop is now in front, so coming back to the foreground
        // must not raise the count.
        AppHost.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(atStart + 1, adRequests("AppOpenAd.load"));

        // With the purchased flag set, going back to the main screen asks for no ad either.
        AppDGController.setIsInAppPurchased(true);
        AppHost.activities.get(AppHost.activities.size() - 1).pause().stop();
        AppHost.idle(Duration.ofSeconds(2));
        controller.restart().resume();
        AppHost.idle(Duration.ZERO);
        assertEquals(atStart + 1, adRequests("AppOpenAd.load"));
    }

    @Test
    public void splashCountsLaunchesRequestsItsBannerAndHandsOverToMain() throws Exception {
        MainDGActivity main = AppHost.startApp();
        SplashDGActivity splash = (SplashDGActivity) AppHost.activities.get(0).get();
        // The splash finished itself when it handed over, and the launch counter reads 1 after one
        // start. The three banner loads come from the splash, the main screen and its exit dialog.
        assertTrue(splash.isFinishing());
        assertEquals(1, main.dataDGSavingPrefs.getIntPrefValue(main, AppDGConfig.COUNTER_FOR_FIRST_TIME_RATINGS_DIALOG));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.adView).getVisibility());
        // The splash's banner, then the main screen's and its exit dialog's.
        assertEquals(3, adRequests("AdView.loadAd"));
        assertFalse(main.dataDGSavingPrefs.getBooleanPrefValue(main, AppDGController.IS_ADS_FREE_VERSION));
        assertFalse(AppDGController.isIsInAppPurchased());

        // A second start in the same test raises the same saved counter to 2.
        AppHost.startApp();
        assertEquals(2, main.dataDGSavingPrefs.getIntPrefValue(main, AppDGConfig.COUNTER_FOR_FIRST_TIME_RATINGS_DIALOG));
    }

    @Test
    public void splashLeftDuringItsWaitOpensMainOnceOnlyAfterComingBack() throws Exception {
        // Providers are set up by hand because launch, unlike startApp, does not do it.
        AppHost.setUpProviders();
        SplashDGActivity splash = AppHost.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ActivityController<?> controller = AppHost.activities.get(0);
        // While stopped for ten seconds, the splash must not start main, so its wait must depend
        // on the screen being in front.
        controller.pause().stop();
        AppHost.idle(Duration.ofSeconds(10));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // After it resumes, twenty seconds are enough for main to be started, and the second read
        // proves it was started only once.
        controller.restart().resume();
        AppHost.idle(Duration.ofSeconds(20));
        assertNotNull(shadowOf(splash).getNextStartedActivity());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void drawerItemsOpenTheirIntentsOrSayNoAppFound() throws Exception {
        MainDGActivity main = AppHost.startApp();
        // The purchase dialog shows by default after start; it is dismissed so the drawer items
        // receive the clicks.
        purchaseDialog(main).dismiss();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.more_app, 0);
        assertEquals("market://search?q=pub:Example+Apps+LLC", shadowOf(main).getNextStartedActivity().getDataString());
        nav.getMenu().performIdentifierAction(R.id.rating, 0);
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
        // Share goes through a chooser, so the text is found in the chooser's EXTRA_INTENT rather
        // than on the started intent itself.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("GPS Speedometer\n\nhttps://play.google.com/store/apps/details?id=" + main.getPackageName(),
                share.getStringExtra(Intent.EXTRA_TEXT));
        nav.getMenu().performIdentifierAction(R.id.removeads_menu, 0);
        assertNotNull(purchaseDialog(main));

        // With activity checking on, starting an intent that nothing resolves throws, and the app
        // must turn that into a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        nav.getMenu().performIdentifierAction(R.id.more_app, 0);
        assertEquals("No app found to open play store", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseDialogKeepsItsDontShowBoxAndItsButtonsWork() throws Exception {
        MainDGActivity main = AppHost.startApp();
        DialogFragment dialog = purchaseDialog(main);
        ((CheckBox) dialog.getDialog().findViewById(R.id.cbDontShow)).setChecked(true);
        dialog.getDialog().findViewById(R.id.closeButton).performClick();
        assertNull(purchaseDialog(main));
        assertFalse(main.dataDGSavingPrefs.getBooleanPrefValue(main, AppDGConfig.SHOULD_SHOW_PURCHASE_DIALOG));

        MainDGActivity next = AppHost.launch(new Intent(main, MainDGActivity.class));
        assertNull(purchaseDialog(next));
        // The upgrade icon still opens the dialog on demand, with the box shown ticked as read
        // from that flag.
        next.findViewById(R.id.ivUpgrade).performClick();
        dialog = purchaseDialog(next);
        assertTrue(((CheckBox) dialog.getDialog().findViewById(R.id.cbDontShow)).isChecked());
        // Purchase closes the dialog; only the toast is checked here, since nothing is bought in
        // this test.
        dialog.getDialog().findViewById(R.id.purchaseButton).performClick();
        assertNull(purchaseDialog(next));
        assertEquals("Packages under Process", ShadowToast.getTextOfLatestToast());

        // Runs the upgrade timer's tasks now, so the icon's animation starts without waiting for
        // the delay.
        AppHost.runTimerTasks(next.upgradeAnimateDGTimer);
        assertTrue(next.upgradeButtonDGAnim.hasStarted());
    }

    @Test
    public void exitDialogOnBack() throws Exception {
        MainDGActivity main = AppHost.startApp();
        // Back opens the static exit dialog. No ad is loaded in these tests, so its ad view and
        // sponsored label stay hidden.
        main.onBackPressed();
        AppHost.idle(Duration.ZERO);
        assertTrue(MainDGActivity.exitDGDialog.isShowing());
        assertEquals(View.GONE, MainDGActivity.exitDGDialog.findViewById(R.id.avQCExitDialog).getVisibility());
        assertEquals(View.GONE, MainDGActivity.exitDGDialog.findViewById(R.id.tvQCSponsored).getVisibility());
        String[] links = {"altimeter", "gpscamera", "gpscoordinates"};
        int[] logos = {R.id.ivLogoAltimeter, R.id.ivLogoLocationCamera, R.id.ivLogoGPSCoordinates};
        // The link names and logo ids pair up by index, and each logo must open its own store
        // page.
        for (int i = 0; i < logos.length; i++) {
            MainDGActivity.exitDGDialog.findViewById(logos[i]).performClick();
            assertEquals("market://details?id=com.example." + links[i], shadowOf(main).getNextStartedActivity().getDataString());
        }
        MainDGActivity.exitDGDialog.findViewById(R.id.tvRate).performClick();
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        MainDGActivity.exitDGDialog.findViewById(R.id.tvCancel).performClick();
        assertFalse(MainDGActivity.exitDGDialog.isShowing());
        // A second Back reopens the dialog, and Exit finishes main.
        main.onBackPressed();
        MainDGActivity.exitDGDialog.findViewById(R.id.tvExit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void ratingPromptNeedsThreeLaunchesAndTwoDaysSinceTheLast() throws Exception {
        MainDGActivity main = AppHost.startApp();
        DataDGSavingPrefs prefs = main.dataDGSavingPrefs;
        String lastPrompt = AppDGConfig.SP_LAST_RATING_API_DIALOG_VIEW_TIME;
        // After only one counted launch the prompt's conditions fail, so the last-prompt time
        // stays 0.
        AppHost.runTimerTasks(main.ratingDialogTimer);
        assertEquals(0, prefs.getLongPrefValue(main, lastPrompt));

        prefs.setIntPrefValue(main, AppDGConfig.COUNTER_FOR_FIRST_TIME_RATINGS_DIALOG, 3);
        // Half an interval ago is too recent even with three launches, so the stored time is left
        // unchanged.
        long oneDayAgo = System.currentTimeMillis() - AppDGConfig.SP_RATING_API_DIALOG_INTERVAL / 2;
        prefs.setLongPrefValue(main, lastPrompt, oneDayAgo);
        AppHost.runTimerTasks(main.ratingDialogTimer);
        assertEquals(oneDayAgo, prefs.getLongPrefValue(main, lastPrompt));

        // Moving the last prompt back a further full interval makes it due, and showing it stores
        // a newer time.
        prefs.setLongPrefValue(main, lastPrompt, oneDayAgo - AppDGConfig.SP_RATING_API_DIALOG_INTERVAL);
        AppHost.runTimerTasks(main.ratingDialogTimer);
        assertTrue(prefs.getLongPrefValue(main, lastPrompt) > oneDayAgo);
    }

    @Test
    public void billingPurchaseTurnsAdsOffAndAnyOtherStateBackOn() throws Exception {
        MainDGActivity main = AppHost.startApp();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // A purchase in state 0 sets the flag and the saved preference, and hides the banner, the
        // upgrade icon, the drawer item and the exit dialog's cross links.
        main.handlePurchase(removeAdsPurchase(0));
        assertTrue(AppDGController.isIsInAppPurchased());
        assertTrue(main.dataDGSavingPrefs.getBooleanPrefValue(main, AppDGController.IS_ADS_FREE_VERSION));
        assertEquals(View.GONE, main.mAdView.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ivUpgrade).getVisibility());
        assertFalse(nav.getMenu().findItem(R.id.removeads_menu).isVisible());
        assertEquals(View.GONE, MainDGActivity.exitDGDialog.findViewById(R.id.clCrossLinks).getVisibility());

        // Any other state, here 4, clears the flag; setAdsVisibility is called by hand to redraw
        // the banner and the drawer item.
        main.handlePurchase(removeAdsPurchase(4));
        main.setAdsVisibility();
        assertFalse(AppDGController.isIsInAppPurchased());
        assertEquals(View.VISIBLE, main.mAdView.getVisibility());
        assertTrue(nav.getMenu().findItem(R.id.removeads_menu).isVisible());
    }

    @Test
    public void interstitialClosedOpensTheScreenAskedFor() throws Exception {
        MainDGActivity main = AppHost.startApp();
        // Main registers itself as the controller's listener, so interstitial-closed events reach
        // it.
        assertSame(main, AppDGController.customAdMobDGInterstitialAdListener);
        // Cleared so that only the starts caused by the listener are read below.
        shadowOf(main).clearNextStartedActivities();
        // The field selects the next screen: 0 opens settings, 1 opens history, and -1 opens
        // nothing.
        main.navigationTypeOnInterClose = 0;
        AppDGController.customAdMobDGInterstitialAdListener.onInterstitialAdClosed();
        assertEquals(SettingsDGActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.navigationTypeOnInterClose = 1;
        AppDGController.customAdMobDGInterstitialAdListener.onInterstitialAdClosed();
        assertEquals(HistoryDGActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.navigationTypeOnInterClose = -1;
        AppDGController.customAdMobDGInterstitialAdListener.onInterstitialAdClosed();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void preferenceDefaultsFollowTheirKeys() {
        // A new instance reads the same saved preferences, and each key has its own default rather
        // than a shared fallback. The one-argument string getter returns an empty string, unlike
        // the two-argument form that Settings calls with its own default.
        DataDGSavingPrefs prefs = new DataDGSavingPrefs();
        assertEquals(-1, prefs.getIntPrefValue(app, AppDGConfig.COUNTER_FOR_INTERSTITIAL_AD_FOR_SETTINGS));
        assertEquals(1, prefs.getIntPrefValue(app, AppDGConfig.AUTO_HISTORY_INTERVAL));
        assertEquals(0, prefs.getIntPrefValue(app, AppDGConfig.GPS_COORD_FORMAT));
        assertEquals(5000, prefs.getLongPrefValue(app, AppDGConfig.HISTORY_DETAIL_LAT_LNG_INTERVAL));
        assertEquals(0, prefs.getLongPrefValue(app, AppDGConfig.SP_LAST_RATING_API_DIALOG_VIEW_TIME));
        assertTrue(prefs.getBooleanPrefValue(app, AppDGConfig.SHOULD_SHOW_PURCHASE_DIALOG));
        assertTrue(prefs.getBooleanPrefValue(app, AppDGConfig.PREF_IS_FIRST_RUN));
        assertFalse(prefs.getBooleanPrefValue(app, AppDGController.IS_ADS_FREE_VERSION));
        assertEquals("", prefs.getStringPrefValue(app, "speedo_unit"));
    }
}
