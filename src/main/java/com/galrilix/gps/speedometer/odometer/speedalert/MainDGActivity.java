/*
 * Runs the main speedometer screen: it shows current, maximum and average speed, trip distance, a
 * clock, coordinates and a street address, and lets the user start, pause and stop a recorded
 * trip. Coordinates come from a fused-location callback that also starts a reverse-geocoding task.
 * Speed, distance and timer values are read from SpeedoMeterService's static getters whenever that
 * service's broadcasts arrive. Pressing start sets a flag and asks for location permission, and
 * onRequestPermissionsResult then writes the history rows and starts the service. Display settings
 * are reread from preferences on each start, and billing results decide whether banner ads,
 * interstitials, the upgrade button and cross-links appear.
 */
package com.galrilix.gps.speedometer.odometer.speedalert;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.AppDGConfig;
import app.AppDGController;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.gson.Gson;

import helpers.MyDGUtility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import models.SpeedometerHistoryDGModel;
import models.SpeedometerHistoryDetailDGModel;

/**
 * A single onNavigationItemSelected method serves both the drawer and the bottom bar, because both
 * listener interfaces declare the same signature. The onClick method has no cases, so clicks
 * routed here do nothing.
 */
public class MainDGActivity extends ParentDGActivity implements NavigationView.OnNavigationItemSelectedListener, NavigationBarView.OnItemSelectedListener, View.OnClickListener {
    /**
     * The same value, 100, is used as the request code for the location settings resolution, and
     * onActivityResult matches that literal.
     */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 100;
    /**
     * Static, so the exit dialog is shared by every instance of this activity, and
     * setAdsVisibility has to check it for null before touching its cross-link views.
     */
    static Dialog exitDGDialog;
    /**
     * Gives 12-hour time followed by a space and the AM/PM marker in the default locale, so
     * splitting on the space yields the clock text at index 0 and the marker at index 1.
     */
    private final SimpleDateFormat watchTimeFormat = new SimpleDateFormat("hh:mm a");
    /**
     * The last address line shown by the geocoder task; it is compared case-insensitively so the
     * marquee text is not reset for an unchanged address.
     */
    public String currentAddress = "";
    /**
     * Stays null until the first fused fix or until onResume copies the service's location;
     * starting and saving a trip read their coordinates from it.
     */
    public Location currentDGALocation = null;
    // UI Elements
    TextView demoDGATextView;
    TextView timeTextDGAView;
    TextView amPmTextDGAView;
    TextView tvDGATrip;
    /**
     * This and the other stats below are copied from the service in setValuesFromService and
     * converted to the chosen unit only when displayed.
     */
    double tripDGADistance;
    TextView speedDGATextView;
    ConstraintLayout clPauseResume;
    ConstraintLayout clStartStop;
    TextView maxSpeedDGATextView;
    double maxDGASpeed;
    TextView tvAverageDGASpeed;
    double averageDGASpeed;
    TextView tvUnitDGA;
    TextView tvAverageDGAShow;
    TextView tvMaxDGAShow;
    TextView tvTimerHM;
    TextView tvTimerS;
    ConstraintLayout constraintDGALayout;
    // Prefs Values
    String speedDGAUnit;
    int textDGAColor;
    boolean isDGASimpleMode;
    boolean isDGAHudMode;
    String brightnessDGA;
    String textDGASize;
    ImageView ivNavDGMenu;
    double currentDGASpeed;
    TextView tvAddress;
    TextView tvLat;
    TextView tvLng;
    SwitchCompat switchStartStop;
    ConstraintLayout clValues;
    TextView tvTrip;
    SwitchCompat switchPauseResume;
    Menu nav_Menu_DGA;
    /**
     * Row ID of the running trip in the history table; -1 means no trip, and values above 0 come
     * from a successful insert.
     */
    long currentHistoryID;
    /**
     * Null while no trip runs; it is created in onRequestPermissionsResult and completed in the
     * end-trip dialog.
     */
    SpeedometerHistoryDGModel currentSpeedometerHistoryDGModel;
    /**
     * Tells onRequestPermissionsResult that this permission request came from the start button, so
     * that result also creates a trip. It is cleared after every granted result so that a later
     * grant cannot start a trip by itself.
     */
    boolean isPermissionCheckForHistoryStart;
    // Google ads
    AdView mAdView, exitDialogDGAdView;
    TextView sponTextView;
    // GPS Service
    LocationManager locationDGAManager;
    /**
     * Prevents a second requestLocationUpdates call when both onResume and
     * onRequestPermissionsResult find the permissions granted; nothing in the activity sets it
     * back to false.
     */
    boolean locationSearchEnabled;
    /**
     * Written by the provider-change receiver; a true value triggers a fresh permission request
     * and settings check.
     */
    boolean isGpsEnabled;
    DrawerLayout drawerDGA;
    NavigationView navigationDGAView;
    private ImageView ivDGUpgrade;
    Animation upgradeButtonDGAnim;
    /**
     * Timer tasks run on the timer's own background thread, so any UI work they do has to be
     * posted to the main thread.
     */
    Timer ratingDialogTimer = new Timer();
    Timer upgradeAnimateDGTimer = new Timer();
    private BillingClient billingDGAClient;
    private PurchasesUpdatedListener purchaseDGAUpdateListener;
    /**
     * Stays empty until the SKU query succeeds, which is why showPurchaseDGDialog checks for an
     * empty list or a null first element before launching the billing flow.
     */
    private List<SkuDetails> mySkuDetailsDGAList;
    private FusedLocationProviderClient mFusedDGALocationClient;
    private LocationRequest locationDGARequest;
    private LocationCallback locationDGACallback;
    /**
     * ACTION_TIME_TICK fires once a minute; this receiver is registered in onResume and
     * unregistered in onPause, so the clock only refreshes while the screen is in the foreground.
     */
    BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // compareTo returning 0 here is a plain string equality test on the action.
            if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                String[] time = watchTimeFormat.format(new Date()).split(" ");
                timeTextDGAView.setText(time[0]);
                amPmTextDGAView.setText(time[1]);
            }
        }
    };
    private ImageView ivHistory;
    /**
     * Runs when the settings screen changes units. It rewrites the coordinate text in the new
     * format and reapplies every preference through reDrawViews.
     */
    BroadcastReceiver unitsSettingChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals(AppDGConfig.UNITS_SETTINGS_CHANGED_BROAD_CAST)) {
                if (currentDGALocation != null) {
                    setLatLngTexts();
                }
                reDrawViews();
            }
        }
    };
    /**
     * On each service location broadcast it copies the service's stats into the activity fields
     * first and then renders them, so the display always shows the latest values.
     */
    BroadcastReceiver locationChangedBCR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals(AppDGConfig.LOCATION_UPDATED_BROAD_CAST)) {
                setValuesFromService();
                updateSpeedometerValues();
            }
        }
    };
    /**
     * The service sends the timer as two preformatted strings; if an extra is absent,
     * getStringExtra returns null and the view shows empty text.
     */
    BroadcastReceiver historyTimerUpdateBCR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals(AppDGConfig.HISTORY_TIMER_UPDATED_BROAD_CAST)) {
                try {
                    tvTimerHM.setText(intent.getStringExtra("historyTimerHM"));
                    tvTimerS.setText(intent.getStringExtra("historyTimerS"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    // Global parameters
    HISTORY_STATUS history_status = HISTORY_STATUS.STOPPED;
    /**
     * Holds the two sample IDs returned by load, which makeHistorySound plays when a trip starts
     * and when it is saved or discarded.
     */
    SoundPool soundDGAPool;
    int soundStartHistoryDGA, soundStopHistoryDGA;
    /**
     * Registered for provider-change actions; when GPS is on afterwards, it asks for permission
     * again, which leads to the location settings check and, if needed, starting updates.
     */
    private final BroadcastReceiver locationSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                isGpsEnabled = locationDGAManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                locationDGAManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if (isGpsEnabled) {
                    requestLocationDGPermission(LOCATION_PERMISSION_REQUEST_CODE);
                }
            }
        }
    };
    /**
     * Set back to 0 each time this screen shows an interstitial.
     */
    int requestAfterInterstitial = 0;
    /**
     * The screen to open after an interstitial closes: none, settings or history.
     */
    public int navigationTypeOnInterClose = AppDGConfig.ACTION_NONE;
    public int navigationTypeOnFBInterClose = AppDGConfig.ACTION_NONE;

    /**
     * Order matters here: the window feature must be requested before setContentView, and the
     * navigation menu must be fetched before setAdsVisibility runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features can only be requested before content is set; calling this after
        // setContentView throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);


        // Sound Pool Initializing
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        // At most three sounds play at once; load returns sample IDs at once while decoding goes
        // on in the background.
        soundDGAPool = new SoundPool.Builder().setMaxStreams(3).setAudioAttributes(audioAttributes).build();
        soundStartHistoryDGA = soundDGAPool.load(this, R.raw.snd_start_history, 1);
        soundStopHistoryDGA = soundDGAPool.load(this, R.raw.snd_stop_history, 1);


        // Brightness starts at full; reDrawViews in onStart then applies the stored brightness
        // preference.
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = 1F;
        getWindow().setAttributes(layout);
        clValues = findViewById(R.id.clValues);

        // Views initializing
        timeTextDGAView = findViewById(R.id.tv_time);
        tvTimerHM = findViewById(R.id.tvTimerHM);
        tvTimerS = findViewById(R.id.tvTimerS);
        tvTrip = findViewById(R.id.tv_trip);
        speedDGATextView = findViewById(R.id.tv_speed);
        maxSpeedDGATextView = findViewById(R.id.tv_max);
        tvAverageDGASpeed = findViewById(R.id.tv_average);
        tvUnitDGA = findViewById(R.id.tv_unit);
        amPmTextDGAView = findViewById(R.id.tv_time_am_pm);
        tvDGATrip = findViewById(R.id.tv_trip_unit);
        tvMaxDGAShow = findViewById(R.id.tv_max_show);
        tvAverageDGAShow = findViewById(R.id.tv_average_show);
        demoDGATextView = findViewById(R.id.tv_demo);
        constraintDGALayout = findViewById(R.id.activity_my_speedo_root);
        ivNavDGMenu = findViewById(R.id.ivNavMenu);
        tvAddress = findViewById(R.id.tvAddress);
        tvLat = findViewById(R.id.tvLat);
        tvLng = findViewById(R.id.tvLng);
        switchStartStop = findViewById(R.id.switchStartStop);
        switchPauseResume = findViewById(R.id.switchPauseResume);
        clPauseResume = findViewById(R.id.clPauseResume);
        clStartStop = findViewById(R.id.clStartStop);

        ivDGUpgrade = findViewById(R.id.ivUpgrade);
        ivHistory = findViewById(R.id.ivHistory);
        drawerDGA = findViewById(R.id.drawerLayout);
        navigationDGAView = findViewById(R.id.nav_view);
        mAdView = findViewById(R.id.adView);

        // A TextView's marquee only scrolls while the view is selected, so this lets a long
        // address scroll.
        tvAddress.setSelected(true);


        // createFromAsset throws if the font asset is missing; the same digital face is applied to
        // every numeric view.
        Typeface myFont = Typeface.createFromAsset(getAssets(), "fonts/DS_DIGIB.TTF");
        timeTextDGAView.setTypeface(myFont);
        tvTrip.setTypeface(myFont);
        tvTimerHM.setTypeface(myFont);
        tvTimerS.setTypeface(myFont);
        speedDGATextView.setTypeface(myFont);
        maxSpeedDGATextView.setTypeface(myFont);
        tvAverageDGASpeed.setTypeface(myFont);
        tvUnitDGA.setTypeface(myFont);
        amPmTextDGAView.setTypeface(myFont);
        tvDGATrip.setTypeface(myFont);
        tvMaxDGAShow.setTypeface(myFont);
        tvAverageDGAShow.setTypeface(myFont);
        demoDGATextView.setTypeface(myFont);

        // Sets the clock at once, because the tick receiver is only registered in onResume and
        // first fires at the next minute boundary.
        String[] time = watchTimeFormat.format(new Date()).split(" ");
        timeTextDGAView.setText(time[0]);
        amPmTextDGAView.setText(time[1]);

        // Location get
        locationDGAManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // These requests ask for high accuracy once a second, and a 1 m smallest displacement
        // suppresses callbacks while the device moves less than that.
        mFusedDGALocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationDGARequest = LocationRequest.create();
        locationDGARequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationDGARequest.setInterval(1000);
        locationDGARequest.setFastestInterval(1000);
        locationDGARequest.setSmallestDisplacement(1);


        // Only takes coordinates from the fix; speed and distance come from the service
        // broadcasts. Results with no location are ignored.
        locationDGACallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                Location location = locationResult.getLastLocation();
                if (location == null) {
                    return;
                }
                updateCurrentLocationParam(location);
            }
        };

        // A one-shot task that runs 30 s after creation on the timer thread. It shows the review
        // prompt only after the launch counter has reached its limit and the interval has passed
        // since the last prompt.
        ratingDialogTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (dataDGSavingPrefs.getIntPrefValue(context, AppDGConfig.COUNTER_FOR_FIRST_TIME_RATINGS_DIALOG) >= AppDGConfig.FIRST_TIME_RATINGS_DIALOG_LIMIT) {
                    // Worked example: if the last prompt was stored at time T and the interval is
                    // I, the prompt appears only when now is at least T + I. An unset time read as
                    // 0 therefore passes at once.
                    if (System.currentTimeMillis() - AppDGConfig.SP_RATING_API_DIALOG_INTERVAL >= dataDGSavingPrefs.getLongPrefValue(context, AppDGConfig.SP_LAST_RATING_API_DIALOG_VIEW_TIME)) {
                        // The time is stored before the review flow starts, so a failed flow still
                        // waits a full interval before the next try.
                        dataDGSavingPrefs.setLongPrefValue(context, AppDGConfig.SP_LAST_RATING_API_DIALOG_VIEW_TIME, System.currentTimeMillis());
                        showRatingAPIDialog();
                    }
                }
            }
        }, 30 * 1000);

        // Navigation drawer

        navigationDGAView.setNavigationItemSelectedListener(this);
        // Kept so setAdsVisibility can show or hide the remove-ads item; it must be set before
        // setAdsVisibility is called further down.
        nav_Menu_DGA = navigationDGAView.getMenu();
        // Opens the drawer when it is closed; otherwise asks the drawer to close.
        ivNavDGMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!drawerDGA.isDrawerOpen(Gravity.START)) {
                    drawerDGA.openDrawer(GravityCompat.START);
                } else {
                    drawerDGA.closeDrawer(Gravity.END);
                }
            }
        });

        // In-app purchase
        boolean shouldShowPurchaseDialog = dataDGSavingPrefs.getBooleanPrefValue(context, "shouldShowPurchaseDialog");

        // Shows the purchase prompt at launch only when no purchase is recorded and the stored
        // preference asks for it.
        if (!AppDGController.isIsInAppPurchased() && shouldShowPurchaseDialog) {
            MyDGUtility.showPurchaseDGDialog(this);
        }

        mySkuDetailsDGAList = new ArrayList<>();
        // Only purchases whose first SKU is "remove_ads" are passed to handlePurchase; a non-OK
        // result or a null list is ignored.
        purchaseDGAUpdateListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        if (purchase.getSkus() != null && purchase.getSkus().get(0) != null && purchase.getSkus().get(0).equals("remove_ads")) {
                            handlePurchase(purchase);
                        }
                    }
                }
            }
        };
        // The billing library requires enablePendingPurchases before build, so removing it makes
        // client creation fail.
        billingDGAClient = BillingClient.newBuilder(this).setListener(purchaseDGAUpdateListener).enablePendingPurchases().build();
        // The connection is asynchronous. Only an OK setup queries the single in-app SKU, and the
        // stored list is replaced only on an OK details response. A disconnect is not retried
        // here.
        billingDGAClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<String> skuList = new ArrayList<>();
                    skuList.add("remove_ads");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingDGAClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                mySkuDetailsDGAList = skuDetailsList;
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // Exit dialog
        initExitDGDialog(this);

        // Banner ads
        setAdsVisibility();

        ivDGUpgrade.setOnClickListener(view -> MyDGUtility.showPurchaseDGDialog(MainDGActivity.this));
        // With the start flag still false, a grant here only starts location updates and the
        // settings check; no trip is created.
        requestLocationDGPermission(LOCATION_PERMISSION_REQUEST_CODE);

        // These three receivers stay registered for the activity's whole life and are unregistered
        // in onDestroy; the tick receiver follows onResume and onPause instead.
        registerReceiver(unitsSettingChanged, new IntentFilter(AppDGConfig.UNITS_SETTINGS_CHANGED_BROAD_CAST));
        registerReceiver(locationChangedBCR, new IntentFilter(AppDGConfig.LOCATION_UPDATED_BROAD_CAST));
        registerReceiver(historyTimerUpdateBCR, new IntentFilter(AppDGConfig.HISTORY_TIMER_UPDATED_BROAD_CAST));

        // Both provider-change actions are routed to one receiver, which checks for
        // PROVIDERS_CHANGED_ACTION.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction("android.intent.action.PROVIDER_CHANGED");
        registerReceiver(locationSwitchStateReceiver, filter);

        // Upgrade button animation
        upgradeButtonDGAnim = AnimationUtils.loadAnimation(this, R.anim.upgrade_button_animation);
        // Runs 2 s after creation and then every 10 s; animateUpgradeButton cancels this timer
        // once a purchase is recorded.
        upgradeAnimateDGTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                animateUpgradeButton();
            }
        }, 2000, 10000);

        // The banner is only requested while no purchase is recorded; otherwise it is hidden
        // without loading.
        if (!AppDGController.isIsInAppPurchased()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Rereads every display preference on each start, so changes made in the settings screen show
     * as soon as the user returns.
     */
    @Override
    protected void onStart() {
        super.onStart();
        reDrawViews();
    }

    /**
     * Reads every display preference with its default (km unit, a blue text colour, normal mode,
     * high brightness, size 160) and then applies units, colour, layout mode, mirroring,
     * brightness and text size in turn.
     */
    private void reDrawViews() {
        speedDGAUnit = dataDGSavingPrefs.getStringPrefValue(context, "speedo_unit", "k");
        textDGAColor = dataDGSavingPrefs.getIntPrefValue(context, "speedo_text_color", Color.parseColor("#15b8ff"));
        isDGASimpleMode = dataDGSavingPrefs.getBooleanPrefValue(context, "speedo_simple_mode", false);
        isDGAHudMode = dataDGSavingPrefs.getBooleanPrefValue(context, "speedo_hud_mode", false);
        brightnessDGA = dataDGSavingPrefs.getStringPrefValue(context, "speedo_brightness", "high");
        speedDGAUnit = dataDGSavingPrefs.getStringPrefValue(context, "speedo_unit", "k");
        textDGASize = dataDGSavingPrefs.getStringPrefValue(context, "pref_text_size", "160");
        // Only "m" switches the labels to miles; "k" and any other value show kilometres.
        if (speedDGAUnit.equals("k")) {
            tvUnitDGA.setText("km/h");
            tvDGATrip.setText("km");
            tvAverageDGAShow.setText("km/h");
            tvMaxDGAShow.setText("km/h");
        } else if (speedDGAUnit.equals("m")) {
            tvUnitDGA.setText("m/h");
            tvDGATrip.setText("mile");
            tvAverageDGAShow.setText("m/h");
            tvMaxDGAShow.setText("m/h");
        } else {
            tvUnitDGA.setText("km/h");
            tvDGATrip.setText("km");
            tvAverageDGAShow.setText("km/h");
            tvMaxDGAShow.setText("km/h");
        }

        // A colour of 0 skips the tinting. The casts require the two button backgrounds to be
        // GradientDrawable shapes, or a ClassCastException is thrown.
        if (textDGAColor != 0) {
            ((GradientDrawable) clPauseResume.getBackground()).setStroke(1, textDGAColor);
            ((GradientDrawable) clStartStop.getBackground()).setStroke(1, textDGAColor);
            ivDGUpgrade.setColorFilter(textDGAColor);
            ivHistory.setColorFilter(textDGAColor);
            tvTimerHM.setTextColor(textDGAColor);
            tvTimerS.setTextColor(textDGAColor);
            timeTextDGAView.setTextColor(textDGAColor);
            tvTrip.setTextColor(textDGAColor);
            speedDGATextView.setTextColor(textDGAColor);
            maxSpeedDGATextView.setTextColor(textDGAColor);
            tvAverageDGASpeed.setTextColor(textDGAColor);
            tvUnitDGA.setTextColor(textDGAColor);
            amPmTextDGAView.setTextColor(textDGAColor);
            tvDGATrip.setTextColor(textDGAColor);
            tvMaxDGAShow.setTextColor(textDGAColor);
            tvAverageDGAShow.setTextColor(textDGAColor);
            // Drops the alpha byte and puts alpha 0x15 in front. For example 0xFF15B8FF becomes
            // "15B8FF" and then "#1515B8FF", which is about 8 percent opaque, so the demo text is
            // a faint copy of the main colour.
            String colorWithoutAlpha = String.format("%06X", (0xFFFFFF & textDGAColor));
            demoDGATextView.setTextColor(Color.parseColor("#15" + colorWithoutAlpha));
        }
        // Simple mode hides the clock, stats block, address and timer, leaving the speed; normal
        // mode shows them all again.
        if (isDGASimpleMode) {
            timeTextDGAView.setVisibility(View.GONE);
            amPmTextDGAView.setVisibility(View.GONE);
            clValues.setVisibility(View.GONE);
            tvAddress.setVisibility(View.GONE);
            tvTimerHM.setVisibility(View.GONE);
            tvTimerS.setVisibility(View.GONE);
        } else {
            timeTextDGAView.setVisibility(View.VISIBLE);
            amPmTextDGAView.setVisibility(View.VISIBLE);
            clValues.setVisibility(View.VISIBLE);
            tvAddress.setVisibility(View.VISIBLE);
            tvTimerHM.setVisibility(View.VISIBLE);
            tvTimerS.setVisibility(View.VISIBLE);
        }

        // HUD mode flips the whole root layout vertically, and turning it off restores normal
        // scale.
        if (isDGAHudMode) {
            dohudMode(constraintDGALayout, true);
        } else {
            dohudMode(constraintDGALayout, false);
        }


        if (brightnessDGA.equals("system")) {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            // A negative value means the window follows the system brightness. Values the code
            // does not know leave the current brightness unchanged.
            layout.screenBrightness = -1F;
            getWindow().setAttributes(layout);

        } else if (brightnessDGA.equals("high")) {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.screenBrightness = 1F;
            getWindow().setAttributes(layout);

        } else if (brightnessDGA.equals("medium")) {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            // screenBrightness ranges from 0 to 1
            layout.screenBrightness = 0.5F;
            getWindow().setAttributes(layout);
        } else if (brightnessDGA.equals("low")) {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.screenBrightness = 0F;
            getWindow().setAttributes(layout);
        }

        if (speedDGATextView != null) {
            // The size is stored as a string and parsed here; setTextSize(float) treats the value
            // as sp, and a non-numeric value would throw NumberFormatException.
            float textSize = Float.parseFloat(textDGASize);
            speedDGATextView.setTextSize(textSize);
            demoDGATextView.setTextSize(textSize);
        }
    }

    /**
     * Called from the animation timer's thread, so the animation start is posted to the UI thread.
     * Once a purchase is recorded, the timer is cancelled and the animation stops for good.
     */
    public void animateUpgradeButton() {
        if (!AppDGController.isIsInAppPurchased()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ivDGUpgrade.startAnimation(upgradeButtonDGAnim);
                }
            });
        } else {
            if (upgradeAnimateDGTimer != null) {
                upgradeAnimateDGTimer.cancel();
            }
        }
    }

    private void goToSettings() {
        // Worked example with a limit of 3: stored 0 becomes 1 and settings open at once, and 1
        // becomes 2 the same way. From 2 the next value is 3, which is not below the limit, so an
        // ad is tried. If no ad is loaded, the counter is not saved and the next tap tries again.
        int noOfTimesInterAdForSettingsShown = dataDGSavingPrefs.getIntPrefValue(context, AppDGConfig.COUNTER_FOR_INTERSTITIAL_AD_FOR_SETTINGS);

        if (!AppDGController.isIsInAppPurchased()) {
            // If the counter is -1, or the limit is reached, an interstitial is shown when one is
            // loaded. Opening settings is then deferred to onInterstitialAdClosed through
            // navigationTypeOnInterClose = ACTION_SETTINGS.
            if (noOfTimesInterAdForSettingsShown != -1 && ++noOfTimesInterAdForSettingsShown < AppDGConfig.INTERSTITIAL_AD_FOR_SETTINGS_LIMIT) {
                // Limit not reached yet, open settings without an ad
                dataDGSavingPrefs.setIntPrefValue(context, AppDGConfig.COUNTER_FOR_INTERSTITIAL_AD_FOR_SETTINGS, noOfTimesInterAdForSettingsShown);
            } else if (AppDGController.mInterstitialDGAd != null && AppDGController.mInterstitialDGAd.isLoaded()) {
                AppDGController.mInterstitialDGAd.show();
                dataDGSavingPrefs.setIntPrefValue(context, AppDGConfig.COUNTER_FOR_INTERSTITIAL_AD_FOR_SETTINGS, 0);
                requestAfterInterstitial = 0;
                navigationTypeOnInterClose = AppDGConfig.ACTION_SETTINGS;
                return;
            }
        }
        // Resetting to ACTION_NONE stops a later ad close from also opening a screen.
        navigationTypeOnInterClose = AppDGConfig.ACTION_NONE;
        startActivity(new Intent(MainDGActivity.this, SettingsDGActivity.class));
    }

    /**
     * Pulls all four stats from the service's static getters; it has to run before
     * updateSpeedometerValues, which only renders the fields.
     */
    private void setValuesFromService() {
        averageDGASpeed = SpeedoMeterService.getAverageSpeed();
        tripDGADistance = SpeedoMeterService.getTripDistance();
        maxDGASpeed = SpeedoMeterService.getMaxSpeed();
        currentDGASpeed = SpeedoMeterService.getCurrentSpeed();
    }

    /**
     * Only a change in latitude or longitude updates the view and starts a new geocoder task, so
     * repeated identical fixes cause no extra lookups.
     */
    public void updateCurrentLocationParam(Location location) {
        if (currentDGALocation == null || location.getLatitude() != currentDGALocation.getLatitude() || location.getLongitude() != currentDGALocation.getLongitude()) {
            currentDGALocation = location;
            setLatLngTexts();
            // The task reads currentDGALocation when it runs, so it geocodes the newest fix rather
            // than this exact parameter.
            new GeoCoderAsyncTask().execute("");
        }
    }

    /**
     * Shows decimal degrees or degrees, minutes and seconds, depending on the stored coordinate
     * format preference.
     */
    public void setLatLngTexts() {
        if (currentDGALocation == null) {
            return;
        }
        // Decimal format uses six decimals with an English locale, so the separator is always a
        // dot, for example 48.858370.
        if (dataDGSavingPrefs.getIntPrefValue(context, AppDGConfig.GPS_COORD_FORMAT) == AppDGConfig.GPS_COORD_FORMAT_DECIMAL) {
            tvLat.setText(String.format(Locale.ENGLISH, "%.6f", currentDGALocation.getLatitude()));
            tvLng.setText(String.format(Locale.ENGLISH, "%.6f", currentDGALocation.getLongitude()));
        } else {
            // Absolute values are converted so the sign becomes an N/S or E/W letter. For example
            // -33.8688 gives "33:52:7.68", shown as 33° 52' 7'' S.
            String sLatitude = Location.convert(Math.abs(currentDGALocation.getLatitude()), Location.FORMAT_SECONDS);
            String sLongitude = Location.convert(Math.abs(currentDGALocation.getLongitude()), Location.FORMAT_SECONDS);

            String[] arrLat = sLatitude.split(":");
            String[] arrLng = sLongitude.split(":");

            // Uses the default locale's decimal separator to find the fraction of seconds. If no
            // separator is found, the whole seconds field is kept.
            DecimalFormatSymbols decimalSymbols = ((DecimalFormat) DecimalFormat.getInstance()).getDecimalFormatSymbols();
            char seperator = decimalSymbols.getDecimalSeparator();
            boolean isNorth = currentDGALocation.getLatitude() >= 0;
            boolean isEast = currentDGALocation.getLongitude() >= 0;
            String latitude = isNorth ? "N" : "S";
            String longitude = isEast ? "E" : "W";
            String latDegree = arrLat[0] + "° ";
            String latMinute = arrLat[1] + "' ";
            String latSecond = arrLat[2].substring(0, arrLat[2].indexOf(seperator) == -1 ? arrLat[2].length() : arrLat[2].indexOf(seperator)) + "'' " + latitude;

            String lngDegree = arrLng[0] + "° ";
            String lngMinute = arrLng[1] + "' ";
            String lngSecond = arrLng[2].substring(0, arrLng[2].indexOf(seperator) == -1 ? arrLng[2].length() : arrLng[2].indexOf(seperator)) + "'' " + longitude;

            tvLat.setText(latDegree + latMinute + latSecond);
            tvLng.setText(lngDegree + lngMinute + lngSecond);
        }


    }

    /**
     * Shows a loaded interstitial every time for users who have not purchased and defers opening
     * history to onInterstitialAdClosed. Unlike settings, there is no counter here.
     */
    public void historyClicked(View view) {
        dataDGSavingPrefs.getIntPrefValue(context, AppDGConfig.COUNTER_FOR_INTERSTITIAL_AD_FOR_SETTINGS);
        if (!AppDGController.isIsInAppPurchased() && AppDGController.mInterstitialDGAd != null && AppDGController.mInterstitialDGAd.isLoaded()) {
            AppDGController.mInterstitialDGAd.show();
            requestAfterInterstitial = 0;
            navigationTypeOnInterClose = AppDGConfig.ACTION_HISTORY;
        } else {
            navigationTypeOnInterClose = AppDGConfig.ACTION_NONE;
            startActivity(new Intent(MainDGActivity.this, HistoryDGActivity.class));
        }
    }

    /**
     * Toggles between RUNNING and PAUSED, marks the pause flag in the service, and checks the
     * switch only while paused.
     */
    public void pauseResume(View view) {
        if (view instanceof SwitchCompat) {
            // A switch has already flipped itself on click, so flipping it back leaves its final
            // state to the status branch below.
            switchPauseResume.setChecked(!switchPauseResume.isChecked());
        }
        if (history_status == HISTORY_STATUS.RUNNING) {
            SpeedoMeterService.isPause = true;
            history_status = HISTORY_STATUS.PAUSED;
            switchPauseResume.setChecked(true);
        } else {
            SpeedoMeterService.isPause = false;
            history_status = HISTORY_STATUS.RUNNING;
            switchPauseResume.setChecked(false);
        }
    }

    /**
     * STOPPED starts a trip; any other state validates the current trip and asks how to end it.
     * The switch is first reverted so it only turns on after a successful start.
     */
    public void startStop(View view) {
        if (view instanceof SwitchCompat) {
            switchStartStop.setChecked(!switchStartStop.isChecked());
        }
        if (history_status == HISTORY_STATUS.STOPPED) {
            //* Store location in DB and Start service
            isPermissionCheckForHistoryStart = true;
            // The old stats are cleared before the permission request. The trip itself is created
            // in onRequestPermissionsResult, which checks the start flag.
            reset(null);
            requestLocationDGPermission(LOCATION_PERMISSION_REQUEST_CODE);
        } else {
            // A running state without a model or row ID cannot be saved, so the service is stopped
            // and the screen reset instead of opening the dialog.
            if (currentSpeedometerHistoryDGModel == null || currentHistoryID == -1) {
                showDGToast("Invalid history", Toast.LENGTH_LONG, Gravity.CENTER);
                stopServiceAndUpdateView();
                reset(null);
                return;
            }
            showEndTripDialog();
        }
    }

    private void stopServiceAndUpdateView() {
        // The static fields are reset directly as well, so an onResume or a new start right
        // afterwards does not see the old trip's values.
        stopService(new Intent(context, SpeedoMeterService.class));
        SpeedoMeterService.currentLocation = null;
        SpeedoMeterService.historyID = -1L;
        SpeedoMeterService.lape = 0L;
        SpeedoMeterService.currentHistoryTime = 0L;
        SpeedoMeterService.isPause = false;
        SpeedoMeterService.isRunning = false;
        SpeedoMeterService.averageSpeed = 0.0;
        SpeedoMeterService.maxSpeed = 0.0;
        SpeedoMeterService.currentSpeed = 0.0;
        SpeedoMeterService.tripDistance = 0.0;
        history_status = HISTORY_STATUS.STOPPED;
        switchStartStop.setChecked(false);
        switchPauseResume.setChecked(false);
        clPauseResume.setVisibility(View.GONE);
    }

    /**
     * Three choices: save the trip under a name, discard it, or dismiss and keep recording. Only
     * saving and discarding stop the service and play the stop sound.
     */
    private void showEndTripDialog() {
        Dialog dialogDG = new Dialog(context, R.style.Theme_Dialog);
        dialogDG.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDG.setContentView(R.layout.dialog_save_trip);
        // Not cancelable, so back or an outside tap cannot close it; one of the three buttons has
        // to be pressed.
        dialogDG.setCancelable(false);
        Button btnDontSave = dialogDG.findViewById(R.id.btnDontSave);
        Button btnYes = dialogDG.findViewById(R.id.btnYes);
        Button btnNo = dialogDG.findViewById(R.id.btnNo);
        EditText etName = dialogDG.findViewById(R.id.etName);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDGKeyboard(MainDGActivity.this, true, dialogDG);
                // An empty or whitespace-only name leaves the dialog open with a prompt, and
                // nothing is saved.
                String strName = etName.getText().toString().trim();
                if (strName.isEmpty()) {
                    showDGToast("Please enter trip name", Toast.LENGTH_LONG, Gravity.CENTER);
                } else {
                    long endTime = System.currentTimeMillis();
                    double endLat = currentDGALocation.getLatitude();
                    double endLng = currentDGALocation.getLongitude();

                    // The end address is whatever text the address view shows at this moment,
                    // which may be the last geocoded address.
                    String endAddress = tvAddress.getText().toString();

                    currentSpeedometerHistoryDGModel.setName(strName);
                    currentSpeedometerHistoryDGModel.setEndAddress(endAddress);
                    currentSpeedometerHistoryDGModel.setEndTime(endTime);
                    currentSpeedometerHistoryDGModel.setEndLat(endLat);
                    currentSpeedometerHistoryDGModel.setEndLng(endLng);

                    currentSpeedometerHistoryDGModel.setAverageSpeed(averageDGASpeed);
                    currentSpeedometerHistoryDGModel.setMaxSpeed(maxDGASpeed);
                    currentSpeedometerHistoryDGModel.setDistance(tripDGADistance);
                    // Duration comes straight from the service, while the other stats use the
                    // values last copied from its broadcasts.
                    currentSpeedometerHistoryDGModel.setDuration(SpeedoMeterService.getCurrentHistoryTime());
                    // The model already carries the row ID set at start, so this writes the end
                    // data for the existing trip row.
                    speedometerSQLiteHelper.insertUpdateHistory(currentSpeedometerHistoryDGModel);
                    showDGToast("History saved!");

                    stopServiceAndUpdateView();
                    reset(null);
                    makeHistorySound(soundStopHistoryDGA);
                    dialogDG.dismiss();
                }
            }
        });
        btnDontSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the trip by its row ID before the service is stopped and the screen
                // reset.
                speedometerSQLiteHelper.deleteDGHistory(currentHistoryID);

                stopServiceAndUpdateView();
                reset(null);
                makeHistorySound(soundStopHistoryDGA);
                dialogDG.dismiss();
            }
        });
        // Only closes the dialog; the service and history status are left running.
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDG.dismiss();
            }
        });
        dialogDG.show();
    }

    /**
     * Builds the exit dialog once into the static field. Cross-promo logos, the exit, cancel and
     * rate actions, and an optional banner are wired up before the view is set as the dialog
     * content.
     */
    public void initExitDGDialog(Activity activity) {
        //* Exit Dialog
        exitDGDialog = new Dialog(activity);
        exitDGDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        @SuppressLint("InflateParams")
        View customExitDGView = View.inflate(activity, R.layout.exit_dg_dialog, null);
        TextView tvExit = customExitDGView.findViewById(R.id.tvExit);
        TextView tvRate = customExitDGView.findViewById(R.id.tvRate);
        TextView tvCancel = customExitDGView.findViewById(R.id.tvCancel);

        ImageView ivLogoAltimeter = customExitDGView.findViewById(R.id.ivLogoAltimeter);
        ImageView ivLogoLocationCamera = customExitDGView.findViewById(R.id.ivLogoLocationCamera);
        ImageView ivLogoGPSCoordinates = customExitDGView.findViewById(R.id.ivLogoGPSCoordinates);
        sponTextView = customExitDGView.findViewById(R.id.tvQCSponsored);
        exitDialogDGAdView = customExitDGView.findViewById(R.id.avQCExitDialog);

        // Each logo tries a store app URI first; if that throws, it falls back to a web page when
        // some activity can open it, or otherwise shows a toast.
        ivLogoAltimeter.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.altimeter")));
            } catch (Exception e) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.altimeter&hl=en"));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(context, "No app found to open play store", Toast.LENGTH_LONG).show();
                }
            }
        });

        ivLogoLocationCamera.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.gpscamera")));
            } catch (Exception e) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.gpscamera&hl=en"));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(context, "No app found to open play store", Toast.LENGTH_LONG).show();
                }            }
        });

        ivLogoGPSCoordinates.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.gpscoordinates")));
            } catch (Exception e) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.gpscoordinates&hl=en"));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(context, "No app found to open play store", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Show or hide ads in exit dialog
        if (!AppDGController.isIsInAppPurchased()) {
            // The sponsored label appears only once the ad loads, and a failed load hides both the
            // ad and the label. After a purchase, the ad, label and cross-links are all hidden
            // without a request.
            AdRequest adRequest = new AdRequest.Builder().build();
            exitDialogDGAdView.loadAd(adRequest);
            exitDialogDGAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    sponTextView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    exitDialogDGAdView.setVisibility(View.GONE);
                    sponTextView.setVisibility(View.GONE);
                }
            });
        } else {
            exitDialogDGAdView.setVisibility(View.GONE);
            customExitDGView.findViewById(R.id.clCrossLinks).setVisibility(View.GONE);
            sponTextView.setVisibility(View.GONE);
        }


        tvExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishAffinity closes this activity and every activity below it in the same
                // task.
                finishAffinity();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDGDialog.dismiss();
            }
        });
        tvRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateDGAUs(null);
            }
        });
        exitDGDialog.setContentView(customExitDGView);
        // A gray window background is set after the content.
        exitDGDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.GRAY));

    }

    /**
     * Every view is null-checked because this is called both in onCreate and later from billing
     * callbacks. The navigation menu is not checked, so it must already be set.
     */
    public void setAdsVisibility() {
        if (AppDGController.isIsInAppPurchased()) {
            if (mAdView != null)
                mAdView.setVisibility(View.GONE);
            if (ivDGUpgrade != null)
                ivDGUpgrade.setVisibility(View.GONE);
            if (exitDialogDGAdView != null)
                exitDialogDGAdView.setVisibility(View.GONE);
            if (sponTextView != null)
                sponTextView.setVisibility(View.GONE);
            if (exitDGDialog != null)
                exitDGDialog.findViewById(R.id.clCrossLinks).setVisibility(View.GONE);
        } else {
            if (mAdView != null)
                mAdView.setVisibility(View.VISIBLE);
            if (ivDGUpgrade != null)
                ivDGUpgrade.setVisibility(View.VISIBLE);
            if (exitDialogDGAdView != null)
                exitDialogDGAdView.setVisibility(View.VISIBLE);
            if (sponTextView != null)
                sponTextView.setVisibility(View.VISIBLE);
            if (exitDGDialog != null)
                exitDGDialog.findViewById(R.id.clCrossLinks).setVisibility(View.VISIBLE);
        }
        // The remove-ads menu item is visible only while no purchase is recorded.
        if (nav_Menu_DGA.findItem(R.id.removeads_menu) != null) {
            nav_Menu_DGA.findItem(R.id.removeads_menu).setVisible(!AppDGController.isIsInAppPurchased());
        }
    }

    /**
     * Opens this app's store page, first through the store app URI and then through the web URL if
     * the first start throws.
     */
    public void rateDGAUs(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (Exception anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Launches the billing flow for the first loaded SKU, or shows a message while the details
     * query has not returned yet.
     */
    public void showPurchaseDGDialog() {
        if (mySkuDetailsDGAList == null || mySkuDetailsDGAList.isEmpty() || mySkuDetailsDGAList.get(0) == null) {
            showDGToast("Packages under Process", Toast.LENGTH_LONG, Gravity.CENTER);
        } else {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(mySkuDetailsDGAList.get(0)).build();
            billingDGAClient.launchBillingFlow(MainDGActivity.this, billingFlowParams);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer is closed before acting, so any new screen opens over a closed drawer.
        drawerDGA.closeDrawer(GravityCompat.START);

        switch (item.getItemId()) {
            case R.id.more_app:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Apps+LLC")));
                } catch (Exception anfe) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Apps+LLC"));
                    if (i.resolveActivity(getPackageManager()) != null) {
                        startActivity(i);
                    } else {
                        showDGToast("No app found to open play store", Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                }
                break;

            case R.id.nav_settings:
                goToSettings();
                break;

            case R.id.nav_share:

                try {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");

                    // The shared text is the app name, a blank line and then this app's store
                    // link.
                    String shareBody = getResources().getString(R.string.app_name) + "\n\n";

                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody + "https://play.google.com/store/apps/details?id=" + context.getPackageName());
                    try {
                        startActivity(Intent.createChooser(sendIntent, "choose one"));
                    } catch (Exception ex) {
                        showDGToast("No app found to start share process", Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                break;
            case R.id.rating:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (Exception e) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                    try {
                        startActivity(i);
                    } catch (Exception anfe) {
                        showDGToast("No app found to open play store", Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                }

                break;
            case R.id.removeads_menu:
                MyDGUtility.showPurchaseDGDialog(MainDGActivity.this);
                break;
            default:
                break;
        }
        // Returning true marks the tapped item as selected.
        return true;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes the activity directly; it only opens the
        // exit dialog, and does nothing when the dialog is already showing.
        if (exitDGDialog != null && !exitDGDialog.isShowing()) {
            exitDGDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    /**
     * Restarts fused updates if permitted, refreshes the purchase state, starts the clock ticks,
     * keeps the screen on, and restores a trip that the service is still recording.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Location updates
        if (!locationSearchEnabled && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Both coarse and fine location must be granted; the callback runs on this thread's
            // looper, which is the main thread here.
            mFusedDGALocationClient.requestLocationUpdates(locationDGARequest, locationDGACallback, Looper.myLooper());
            locationSearchEnabled = true;
        }


        // In-app purchase status
        if (billingDGAClient != null) {
            // queryPurchases answers from the local purchase cache. A null list leaves the stored
            // flag as it was.
            Purchase.PurchasesResult response = billingDGAClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (response.getPurchasesList() != null) {
                boolean isPurchased = false;
                for (Purchase purchase : response.getPurchasesList()) {
                    if (purchase.getSkus() != null && purchase.getSkus().get(0) != null && purchase.getSkus().get(0).equals("remove_ads")) {
                        isPurchased = true;
                        handlePurchase(purchase);
                    }
                }
                // The flag is rewritten on each resume, so it is cleared whenever the list holds
                // no "remove_ads" purchase.
                dataDGSavingPrefs.setBooleanPrefValue(context, AppDGController.IS_ADS_FREE_VERSION, isPurchased);
                AppDGController.setIsInAppPurchased(isPurchased);
                setAdsVisibility();
            }
        }

        // Paired with the unregister in onPause so that register and unregister calls always
        // alternate.
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // The screen stays on only while this activity is in the foreground; onPause clears the
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (SpeedoMeterService.isRunning()) {
            currentHistoryID = SpeedoMeterService.getHistoryID();
            // Restores a running trip only when the service's ID still matches a stored history
            // row; otherwise the service is stopped so screen and service agree.
            if (currentHistoryID != -1L && !speedometerSQLiteHelper.getDGAllHistory(currentHistoryID, false).isEmpty()) {
                currentSpeedometerHistoryDGModel = speedometerSQLiteHelper.getDGAllHistory(currentHistoryID, false).get(0);
                currentDGALocation = SpeedoMeterService.getCurrentLocation();
                history_status = HISTORY_STATUS.RUNNING;
                switchStartStop.setChecked(true);
                clPauseResume.setVisibility(View.VISIBLE);
                // The pause switch and the status both follow the service's pause flag, so a trip
                // paused before leaving comes back paused.
                switchPauseResume.setChecked(SpeedoMeterService.isIsPause());

                if (SpeedoMeterService.isIsPause())
                    history_status = HISTORY_STATUS.PAUSED;
                setValuesFromService();
                updateSpeedometerValues();
            } else {
                // History missing: stop the service and reset the views
                currentSpeedometerHistoryDGModel = null;
                currentHistoryID = -1L;
                stopServiceAndUpdateView();
                reset(null);
            }
        }
    }

    /**
     * Clears only the activity's copies of the stats and the timer text; the service's own values
     * are untouched.
     */
    public void reset(View view) {
        tripDGADistance = 0;
        maxDGASpeed = 0;
        averageDGASpeed = 0;
        currentDGASpeed = 0;
        tvTimerHM.setText("00:00");
        tvTimerS.setText("00");
        updateSpeedometerValues();
    }

    /**
     * Converts and shows the stored stats for "k" or "m". The trip distance is formatted with one
     * decimal in the default locale.
     */
    private void updateSpeedometerValues() {
        if (speedDGAUnit.equals("k")) {
            speedDGATextView.setText(String.valueOf(MyDGUtility.mPerSecondToKmPerHour(currentDGASpeed)));

            maxSpeedDGATextView.setText(String.valueOf(MyDGUtility.mPerSecondToKmPerHour(maxDGASpeed)));

            tvAverageDGASpeed.setText(String.valueOf(MyDGUtility.mPerSecondToKmPerHour(averageDGASpeed)));

            tvTrip.setText(String.format("%.01f", MyDGUtility.mToKm(tripDGADistance)));

        } else if (speedDGAUnit.equals("m")) {
            speedDGATextView.setText(String.valueOf(MyDGUtility.mPerSecondToMilesPerHour(currentDGASpeed)));

            maxSpeedDGATextView.setText(String.valueOf(MyDGUtility.mPerSecondToMilesPerHour(maxDGASpeed)));

            tvAverageDGASpeed.setText(String.valueOf(MyDGUtility.mPerSecondToMilesPerHour(averageDGASpeed)));

            tvTrip.setText(String.format("%.01f", MyDGUtility.mToMile(tripDGADistance)));

        }
    }

    /**
     * A Y scale of -1 mirrors the view vertically around its pivot, which is the centre by
     * default; a scale of 1 restores it.
     */
    public void dohudMode(View view, boolean mode) {
        if (mode) {
            view.setScaleY(-1);
        } else {
            view.setScaleY(1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets the screen turn off again when the activity leaves the foreground.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (timeTickReceiver != null) {
            unregisterReceiver(timeTickReceiver);
        }
    }

    /**
     * Request code 100 is the location settings resolution; a cancel shows a reminder to turn on
     * GPS, and OK needs no action because updates are already requested.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        break;
                    case Activity.RESULT_CANCELED:
                        showDGToast("Plz enable GPS.", Toast.LENGTH_LONG, Gravity.CENTER);
                        break;
                    default:
                        break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (upgradeAnimateDGTimer != null) {
            upgradeAnimateDGTimer.cancel();
        }
        // Releasing the pool frees the loaded sounds; the receivers registered in onCreate are
        // unregistered below.
        soundDGAPool.release();
        if (mFusedDGALocationClient != null) {
            mFusedDGALocationClient.removeLocationUpdates(locationDGACallback);
        }
        unregisterReceiver(locationSwitchStateReceiver);
        if (unitsSettingChanged != null) {
            unregisterReceiver(unitsSettingChanged);
        }
        if (locationChangedBCR != null) {
            unregisterReceiver(locationChangedBCR);
        }
        if (historyTimerUpdateBCR != null) {
            unregisterReceiver(historyTimerUpdateBCR);
        }
        if (ratingDialogTimer != null) {
            ratingDialogTimer.cancel();
        }
    }

    /**
     * On a grant it checks location settings, starts fused updates once and, when the start flag
     * is set, creates the trip rows and starts the service.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissionGranted = false;
        if (grantResults.length > 0) {
            switch (requestCode) {
                case LOCATION_PERMISSION_REQUEST_CODE:
                    // The first two results are read as the two location permissions, and both
                    // must be granted.
                    permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    permissionGranted = permissionGranted && grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    break;
            }
        }
        if (permissionGranted) {

            // Location settings check
            LocationRequest locationRequest = LocationRequest.create();
            // The settings check is started now, but its listener is attached only after the trip
            // logic below.
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(context)
                    .checkLocationSettings(builder.build());

            if (!locationSearchEnabled) {
                mFusedDGALocationClient.requestLocationUpdates(locationDGARequest, locationDGACallback, Looper.myLooper());
                locationSearchEnabled = true;
            }
            if (isPermissionCheckForHistoryStart) {
                // Without a fix no trip is created, and since the flag is cleared afterwards, the
                // user has to press start again once a location is known.
                if (currentDGALocation == null) {
                    showDGToast("Waiting for location", Toast.LENGTH_LONG, Gravity.CENTER);
                } else {
                    long startTime = System.currentTimeMillis();
                    double startLat = currentDGALocation.getLatitude();
                    double startLng = currentDGALocation.getLongitude();
                    String startAddress = tvAddress.getText().toString();
                    // A new trip has no ID yet (-1), an empty name, equal start and end addresses,
                    // times and coordinates, and zero for its four stats.
                    currentSpeedometerHistoryDGModel = new SpeedometerHistoryDGModel(-1L, "", startAddress, startAddress, startTime, startTime, startLat, startLng, startLat, startLng, 0.0, 0.0, 0.0, 0.0);
                    // The insert returns the new row ID; only a positive ID counts as success.
                    currentHistoryID = speedometerSQLiteHelper.insertUpdateHistory(currentSpeedometerHistoryDGModel);
                    if (currentHistoryID > 0) {
                        // Seeds the first detail row with the start time and position, and zero
                        // stats.
                        SpeedometerHistoryDetailDGModel speedometerHistoryDetailDGModel = new SpeedometerHistoryDetailDGModel(currentHistoryID, 0.0, 0.0, 0.0, 0.0, 0.0, -1L, startTime, "n/a", startLat, startLng);
                        if (speedometerSQLiteHelper.insertUpdateHistoryDetail(speedometerHistoryDetailDGModel) > 0) {
                            // Storing the ID lets the end-trip dialog update this same row.
                            currentSpeedometerHistoryDGModel.setHistoryID(currentHistoryID);
                            Intent intent = new Intent(MainDGActivity.this, SpeedoMeterService.class);
                            Gson gson = new Gson();

                            // The service receives the start location and ID twice: as intent
                            // extras, with the location as JSON, and through its static setters.
                            intent.putExtra("currentLocation", gson.toJson(currentDGALocation));
                            intent.putExtra("historyID", currentHistoryID);
                            try {
                                SpeedoMeterService.setCurrentLocation(currentDGALocation);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                SpeedoMeterService.setHistoryID(currentHistoryID);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // From API 26 a started background service must be a foreground
                            // service, and startForegroundService requires the service to call
                            // startForeground shortly after it starts.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                startService(intent);
                            } else {
                                startForegroundService(intent);
                            }
                            // The UI switches to RUNNING only after both rows are stored and the
                            // service has been started.
                            history_status = HISTORY_STATUS.RUNNING;
                            switchStartStop.setChecked(true);
                            switchPauseResume.setChecked(false);
                            clPauseResume.setVisibility(View.VISIBLE);
                            makeHistorySound(soundStartHistoryDGA);
                        } else {
                            showDGToast("Error in record insertion", Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    } else {
                        showDGToast("Error in record insertion", Toast.LENGTH_LONG, Gravity.CENTER);
                    }


                }
            }
            // Cleared on every granted result, whatever happened above.
            isPermissionCheckForHistoryStart = false;

            task.addOnCompleteListener(task1 -> {
                try {
                    task1.getResult(ApiException.class);
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        // A resolvable failure opens the system dialog under request code 100,
                        // whose result arrives in onActivityResult; if that cannot start, a toast
                        // asks the user to turn on location.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                resolvable.startResolutionForResult(MainDGActivity.this, 100);
                            } catch (IntentSender.SendIntentException | ClassCastException e) {
                                Toast.makeText(MainDGActivity.this, "Enable Location", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Toast.makeText(context, "Enable Location", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            });
        } else if (grantResults.length > 0 && requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            showDGToast("Plz enable location permissions", Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    /**
     * Plays at 30 percent volume on both channels, with priority 0, no loop and normal rate.
     */
    private void makeHistorySound(int songToPlay) {
        soundDGAPool.play(songToPlay, .3f, .3f, 0, 0, 1);
    }


    // In-app purchase
    void handlePurchase(Purchase purchase) {
        // Only the PURCHASED state grants ad-free mode; any other state, such as pending, stores
        // false. An unacknowledged purchase is acknowledged, as the billing library requires, and
        // ad visibility is refreshed once more when that finishes.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Grant entitlement to the user.

            dataDGSavingPrefs.setBooleanPrefValue(context, AppDGController.IS_ADS_FREE_VERSION, true);
            AppDGController.setIsInAppPurchased(true);
            setAdsVisibility();
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

                        setAdsVisibility();
                    }
                };
                billingDGAClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);

            }
        } else {
            dataDGSavingPrefs.setBooleanPrefValue(context, AppDGController.IS_ADS_FREE_VERSION, false);
            AppDGController.setIsInAppPurchased(false);
        }
    }

    /**
     * Consumes each "remove_ads" purchase, so the item can be bought again. The callback only
     * refreshes views; the stored purchase flag changes at the next onResume query.
     */
    public void consume(View view) {
        if (billingDGAClient != null) {
            Purchase.PurchasesResult response = billingDGAClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (response.getPurchasesList() != null) {
                for (Purchase purchase : response.getPurchasesList()) {
                    if (purchase.getSkus().get(0) != null && purchase.getSkus().get(0).equals("remove_ads")) {

                        // Consume the ads-free purchase.
                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        ConsumeResponseListener listener = new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                                setAdsVisibility();
                            }
                        };

                        billingDGAClient.consumeAsync(consumeParams, listener);
                    }
                }
            }
        }
    }

    @Override
    public void onInterstitialAdClosed() {
        // Settings or history opens as asked; any other value, including ACTION_NONE, opens nothing.
        switch (navigationTypeOnInterClose) {
            case AppDGConfig.ACTION_SETTINGS:
                startActivity(new Intent(MainDGActivity.this, SettingsDGActivity.class));
                break;
            case AppDGConfig.ACTION_HISTORY:
                startActivity(new Intent(MainDGActivity.this, HistoryDGActivity.class));
                break;
        }
    }

    @Override
    public void onFBInterstitialAdClosed() {

    }

    /**
     * Requests review info and, on success, launches the in-app review flow. A failed request
     * shows nothing, and the flow's completion is ignored.
     */
    public void showRatingAPIDialog() {

        ReviewManager manager = ReviewManagerFactory.create(this);
        com.google.android.play.core.tasks.Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                com.google.android.play.core.tasks.Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // Nothing to do once the review flow has finished.
                });
            }
        });
    }

    /**
     * Reverse-geocodes the newest fix off the main thread and shows the first address line on the
     * main thread.
     */
    private class GeoCoderAsyncTask extends AsyncTask<String, String, List<Address>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Address> doInBackground(String... strings) {
            List<Address> addresses = new ArrayList<>();
            try {
                // Asks for one English result; any exception leaves the empty list, which
                // onPostExecute handles as "not found".
                addresses = new Geocoder(context, Locale.ENGLISH).getFromLocation(currentDGALocation.getLatitude(), currentDGALocation.getLongitude(), 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            super.onPostExecute(addresses);
            // The task can finish after the activity is destroyed, so it returns early instead of
            // touching views.
            if (isDestroyed()) {
                return;
            }
            try {
                // The view is updated only when the new line differs, ignoring case, from the one
                // already shown.
                if (!addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
                    String address = addresses.get(0).getAddressLine(0);
                    if (!currentAddress.equalsIgnoreCase(address)) {
                        currentAddress = address;
                        tvAddress.setText(currentAddress);
                    }
                } else {
                    // Here only the field gets the placeholder; the view keeps its last text, and
                    // the next real address that differs replaces it.
                    currentAddress = "Searching for Address...";
                }
            } catch (Exception e) {
                currentAddress = "Searching for Address...";
            }
            // Selecting the view again keeps the address marquee scrolling after its text changes.
            tvAddress.setSelected(true);
        }
    }

    /**
     * The three trip-recording states used by the start, pause and stop controls.
     */
    public enum HISTORY_STATUS {
        STOPPED,
        RUNNING,
        PAUSED
    }

}
