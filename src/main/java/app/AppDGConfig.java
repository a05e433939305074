/*
 * Holds the app-wide names and numbers that other classes share: preference keys, broadcast action
 * strings, integer codes for settings choices and actions, and a few limits and intervals. The
 * final fields are compile-time constants. The non-final statics are process-wide values that any
 * class can change at run time; they start from the values shown each time the process starts.
 * Several of these keys get special defaults in DataDGSavingPrefs when nothing has been stored
 * under them.
 */
package app;

public class AppDGConfig {

    public static final String BASE_DIRECTORY = "DGASpeedometer";
    public static final String IMAGE_DIRECTORY = "Images";
    public static final String IMAGES_DIRECTORY = "saved_images";
    public static final String IMAGE_PROFILE_NAME = "IMG_MP_Profile_Temp.jpg";

    public static final String UNITS_SETTINGS_CHANGED_BROAD_CAST = "unitsSettingsChanged";
    public static final String LOCATION_UPDATED_BROAD_CAST = "locationUpdatedBR";
    public static final String HISTORY_TIMER_UPDATED_BROAD_CAST = "historyTimerUpdatedBR";
    public static final String IS_AUTO_HISTORY_ENABLED = "isAutoHistoryEnabled";
    /**
     * The two-argument DataDGSavingPrefs.getIntPrefValue returns 1 for this key when it is unset.
     */
    public static final String AUTO_HISTORY_INTERVAL = "autoHistoryInterval";
    public static final String IS_APP_CLOSED = "isAppClosed";
    /**
     * The two-argument DataDGSavingPrefs.getLongPrefValue returns 5000 for this key when it is
     * unset.
     */
    public static final String HISTORY_DETAIL_LAT_LNG_INTERVAL = "historyDetailLatLngInterval";
    public static final String NEXT_NOTIFICATION_ID = "nextNotificationID";
    public static final String GPS_COORD_FORMAT = "gpsCoordFormat";
    public static final String TIME_FORMAT = "timeFormat";
    /**
     * The GPS_COORD_FORMAT_* values are the ones stored under GPS_COORD_FORMAT, and the
     * TIME_FORMAT_* values are the ones stored under TIME_FORMAT.
     */
    public static final int GPS_COORD_FORMAT_DECIMAL = 0;
    public static final int GPS_COORD_FORMAT_SEXAGESIMAL = 1;
    public static final int TIME_FORMAT_12_HOURS = 0;
    public static final int TIME_FORMAT_24_HOURS = 1;

    /**
     * -1 marks that no action is pending and cannot clash with the codes 0 to 2 below.
     */
    public static final int ACTION_NONE = -1;
    public static final int ACTION_SETTINGS = 0;
    public static final int ACTION_HISTORY = 1;
    public static final int ACTION_DAILY = 2;
    public static final String ACTION_STOP_HISTORY = "actionStopAltitudeHistory";

    public static final String ALTITUDE_HISTORY_TRIAL_EXPIRED_BROAD_CAST = "historyTrialExpired";
    public static final String SHOULD_SHOW_PURCHASE_DIALOG = "shouldShowPurchaseDialog";

    /**
     * The two-argument boolean getter in DataDGSavingPrefs reads PREF_IS_FIRST_RUN,
     * USER_IS_FB_NOTIFICATIONS_ENABLED and SHOULD_SHOW_PURCHASE_DIALOG as true until a value is
     * stored.
     */
    public static final String PREF_IS_FIRST_RUN = "prefIsFirstRun";
    public static final String PREF_IS_APP_TOUR_SHOWN = "isAppTourShown";
    public static final String PREF_MAP_TYPE = "mapType";

    public static final String USER_ID = "userID";
    public static final String USER_TYPE = "userType";
    public static final String USER_IS_FB_NOTIFICATIONS_ENABLED = "isFBNotificationsEnabled";

    // Ratings
    public static String SP_LAST_RATING_API_DIALOG_VIEW_TIME = "lastRatingAPIDialogViewTime";
    /**
     * The value is in milliseconds: 48 × 3,600,000.
     */
    public static long SP_RATING_API_DIALOG_INTERVAL = 172800000;   // 2 Days
    public static int FIRST_TIME_RATINGS_DIALOG_LIMIT = 3;

    // Interstitial Ad On BOttom Clicks Limit
    public static int INTERSTITIAL_AD_ON_BOTTOM_TABS_CLICKS_LIMIT = 3;

    // Interstitial Ad For Settings Limit
    public static int INTERSTITIAL_AD_FOR_SETTINGS_LIMIT = 1;

    // Counters
    public static final String COUNTER_FOR_FIRST_TIME_RATINGS_DIALOG = "ratingDialogFirstTimeCounter";
    /**
     * The two-argument int getter returns -1 for this counter when it is unset, so an untouched
     * counter can be told apart from one stored as 0.
     */
    public static final String COUNTER_FOR_INTERSTITIAL_AD_FOR_SETTINGS = "interAdForSettingsCounter";

    public static boolean IS_GROUPS_LISTING_ALTERED = true;

    /**
     * These are not final and have no initializer, so both read 0 until some code assigns them.
     */
    public static int DEVICE_WIDTH, DEVICE_HEIGHT;

    /**
     * The value is in milliseconds: 60 × 60 × 1000.
     */
    public static long SP_UNLOCK_TIME_AFTER_VIDEO_VIEWED = 3600000;  // 1 hour
}
