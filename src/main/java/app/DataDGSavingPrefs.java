/*
 * Reads and writes typed values in the private SharedPreferences file "SpeedometerDGA". Every
 * method takes a Context, reopens that file, and keeps the context, preferences and editor in
 * fields that the next call overwrites. Setters use commit, which writes synchronously and returns
 * whether the write succeeded. The getters that take no default choose one per key through a
 * switch on the key.
 */
package app;

import static app.AppDGConfig.AUTO_HISTORY_INTERVAL;
import static app.AppDGConfig.COUNTER_FOR_INTERSTITIAL_AD_FOR_SETTINGS;
import static app.AppDGConfig.HISTORY_DETAIL_LAT_LNG_INTERVAL;
import static app.AppDGConfig.PREF_IS_FIRST_RUN;
import static app.AppDGConfig.SHOULD_SHOW_PURCHASE_DIALOG;
import static app.AppDGConfig.USER_IS_FB_NOTIFICATIONS_ENABLED;

import android.content.Context;
import android.content.SharedPreferences;

public class DataDGSavingPrefs {
    /**
     * These fields hold only the last call's objects. Each method reassigns them before use, so no
     * method depends on an earlier call.
     */
    Context _context;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    private String PREF_NAME = "SpeedometerDGA";
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    public boolean setStringPrefValue(Context context,String Key,String Value) {
        _context = context;
        pref = _context.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        editor = pref.edit();
        editor.putString(Key, Value);
        return editor.commit();
    }

    public String getStringPrefValue(Context context,String Key) {
        _context = context;
        pref = _context.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        // Returns an empty string when the key is absent.
        return pref.getString(Key,"");
    }

    public String getStringPrefValue(Context context,String Key,String defaultValue) {
        _context = context;
        pref = _context.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        return pref.getString(Key,defaultValue);
    }

    public int getIntPrefValue(Context context,String Key, int defaultValue) {
        _context = context;
        pref = _context.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        return pref.getInt(Key,defaultValue);
    }


    /**
     * The default is -1 for COUNTER_FOR_INTERSTITIAL_AD_FOR_SETTINGS, 1 for AUTO_HISTORY_INTERVAL
     * and 0 for any other key. Like the other switch-based getters, a null Key throws
     * NullPointerException in the switch.
     */
    public int getIntPrefValue(Context context,String Key) {
        _context = context;
        pref = _context.getSharedPreferences(PREF_NAME,PRIVATE_MODE);

        int defValue = 0;
        switch (Key) {
            case COUNTER_FOR_INTERSTITIAL_AD_FOR_SETTINGS:
                defValue = -1;
                break;
            case AUTO_HISTORY_INTERVAL:
                defValue = 1;
                break;
        }
        // Like all the typed getters, this throws ClassCastException if a value of another type is
        // stored under the key.
        return pref.getInt(Key,defValue);
    }

    public boolean setIntPrefValue(Context context,String Key,int Value) {
        _context = context;
        pref = _context.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        editor = pref.edit();
        editor.putInt(Key, Value);
        return editor.commit();
    }

    public long getLongPrefValue(Context context,String Key) {
        _context = context;
        pref = _context.getSharedPreferences(PREF_NAME,PRIVATE_MODE);

        long defValue = 0;
        switch (Key) {
            // As the last case, it needs no break; any other key keeps the default of 0.
            case HISTORY_DETAIL_LAT_LNG_INTERVAL:
                defValue = 5000;
        }
        return pref.getLong(Key,defValue);
    }

    public boolean setLongPrefValue(Context context,String Key,long Value) {
        _context = context;
        pref = _context.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        editor = pref.edit();
        editor.putLong(Key, Value);
        return editor.commit();
    }

    public boolean setBooleanPrefValue(Context context,String Key,boolean Value) {
        _context = context;
        pref = _context.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        editor = pref.edit();
        editor.putBoolean(Key,Value);
        return editor.commit();
    }

    /**
     * Three keys default to true, and every other key defaults to false.
     */
    public boolean getBooleanPrefValue(Context context,String Key) {
        boolean defValue = false;
        switch (Key) {
            case PREF_IS_FIRST_RUN:
            case USER_IS_FB_NOTIFICATIONS_ENABLED:
            case SHOULD_SHOW_PURCHASE_DIALOG:
                defValue = true;
                break;
        }
        _context = context;
        pref = _context.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        return pref.getBoolean(Key, defValue);
    }

    public boolean getBooleanPrefValue(Context context,String Key,boolean defaultValue) {
        _context = context;
        pref = _context.getSharedPreferences(PREF_NAME,PRIVATE_MODE);
        return pref.getBoolean(Key, defaultValue);
    }
}
