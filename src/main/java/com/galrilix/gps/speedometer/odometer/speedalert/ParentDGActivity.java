package com.galrilix.gps.speedometer.odometer.speedalert;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.AppDGController;
import app.DataDGSavingPrefs;
import db.SpeedometerSQLiteHelper;

/**
 * Base of every screen: the app's preferences and trip store, toasts, the soft keyboard and the
 * location permission request. AppDGController hands interstitial-closed events to the resumed one.
 */
public class ParentDGActivity extends AppCompatActivity implements AppDGController.CustomAdMobInterstitialAdListener {
    public Context context;
    public DataDGSavingPrefs dataDGSavingPrefs;
    public SpeedometerSQLiteHelper speedometerSQLiteHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        dataDGSavingPrefs = AppDGController.getDataDGSavingPrefs();
        speedometerSQLiteHelper = new SpeedometerSQLiteHelper(this);
        super.onCreate(savedInstanceState);
    }

    public void showDGToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showDGToast(String message, int duration, int gravity) {
        Toast toast = Toast.makeText(context, message, duration);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /**
     * Hides the soft keyboard of the dialog's window when isDialog is set, else of the activity's.
     */
    public void hideDGKeyboard(Activity activity, boolean isDialog, Dialog dialog) {
        View view = (isDialog ? dialog.getWindow() : activity.getWindow()).getDecorView();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Fine first, coarse second: onRequestPermissionsResult reads both results in that order.
     */
    public void requestLocationDGPermission(int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
    }

    @Override
    public void onInterstitialAdClosed() {
    }

    @Override
    public void onFBInterstitialAdClosed() {
    }
}
