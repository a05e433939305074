/*
 * Runs a foreground service that measures a trip from fused location updates and keeps current,
 * maximum and average speed, distance, fix count and elapsed time in static fields that other
 * screens read and reset through the static accessors. onCreate posts the foreground notification,
 * starts a one-second timer that advances and broadcasts the elapsed time, and listens for unit
 * changes. onStartCommand either handles the notification's Stop action or, on the first start,
 * schedules the periodic point writer and builds the location client, request and callback, then
 * requests updates once fine location is granted. Each fix updates the statistics, broadcasts
 * LOCATION_UPDATED_BROAD_CAST and rewrites the notification text, and onDestroy undoes the
 * registrations and timers.
 */
package com.galrilix.gps.speedometer.odometer.speedalert;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import app.AppDGConfig;
import app.DataDGSavingPrefs;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import db.SpeedometerSQLiteHelper;

import helpers.MyDGUtility;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import models.SpeedometerHistoryDetailDGModel;

public class SpeedoMeterService extends Service {
    /**
     * Static handle to the running service instance, set first thing in onCreate; the callback,
     * preference reads and database helper all use it.
     */
    static Context context;
    NotificationManager notificationDGManager;
    LocationManager locationDGManager;
    DataDGSavingPrefs dataDGSavingPrefs;
    SpeedometerSQLiteHelper speedometerSQLiteHelper;
    // data inserting task related
    Timer historyDetailInsertIntervalTimer = new Timer();
    SpeedometerHistoryDetailDGModel speedometerHistoryDetailDGModel;
    /**
     * Drives the one-second elapsed-time tick started in onCreate; a cancelled Timer cannot be
     * rescheduled, so a new service instance is needed after onDestroy.
     */
    Timer historyDurationTimer = new Timer();
    long maxCounter = 604800000L, diff = 1000L;
    /**
     * Formatting the elapsed milliseconds as a date keeps only its seconds field, e.g. 125000 ms
     * is 00:02:05 and gives "05"; formatTimeUnit supplies the hours and minutes part.
     */
    SimpleDateFormat sdfDateS = new SimpleDateFormat("ss");
    public NumberFormat numberFormat = new DecimalFormat("00");
    Notification.Builder builderDG;
    /**
     * Stays -1 until setHistoryID is called; every point written by saveDGHistoryDetail is stored
     * under this value.
     */
    static long historyID = -1;

    /**
     * Speeds are in metres per second as reported by Location.getSpeed, and tripDistance is in
     * metres from SphericalUtil; none of these are reset by this class, only through the setters.
     */
    static double currentSpeed, maxSpeed, tripDistance, averageSpeed;
    static Location currentLocation;
    static boolean isRunning, isPause;
    /**
     * lape counts the fixes accepted by the callback and is the divisor of the running average;
     * currentHistoryTime is elapsed milliseconds added by the one-second timer.
     */
    static long lape, currentHistoryTime;

    public static long getCurrentHistoryTime() {
        return currentHistoryTime;
    }

    public static double getCurrentSpeed() {
        return currentSpeed;
    }

    public static void setCurrentSpeed(double currentSpeed) {
        SpeedoMeterService.currentSpeed = currentSpeed;
    }

    public static double getMaxSpeed() {
        return maxSpeed;
    }

    public static void setMaxSpeed(double maxSpeed) {
        SpeedoMeterService.maxSpeed = maxSpeed;
    }

    public static double getTripDistance() {
        return tripDistance;
    }

    public static void setTripDistance(double tripDistance) {
        SpeedoMeterService.tripDistance = tripDistance;
    }

    public static double getAverageSpeed() {
        return averageSpeed;
    }

    public static void setAverageSpeed(double averageSpeed) {
        SpeedoMeterService.averageSpeed = averageSpeed;
    }

    public static long getLape() {
        return lape;
    }

    public static void setLape(long lape) {
        SpeedoMeterService.lape = lape;
    }

    public SpeedoMeterService() {
    }

    @Override
    public void onCreate() {
        // Assigned before anything else because the notification builders, the location manager
        // lookup and later the preferences and database helper all read the static context.
        context = this;
        notificationDGManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        locationDGManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        try {
            // getDGNotification returns null below Android O, so older versions take the
            // channel-free builder instead; both use id 2000, the same id refreshDGNotification
            // posts to, so updates replace this notification. Any exception is only printed and
            // the service carries on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForeground(2000, getDGNotification(context).build());
            } else {
                this.startForeground(2000, buildRunningDGNotification().build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // First fires after one second, then every second, and only counts while running and not
        // paused. For example at 3,725,000 ms the broadcast carries "01:02" as historyTimerHM and
        // "05" as historyTimerS.
        historyDurationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isRunning && !isIsPause()) {
                    currentHistoryTime = currentHistoryTime + 1000L;
                    Intent intent = new Intent(AppDGConfig.HISTORY_TIMER_UPDATED_BROAD_CAST);
                    try {
                        intent.putExtra("historyTimerHM", formatTimeUnit(currentHistoryTime));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    intent.putExtra("historyTimerS", sdfDateS.format(currentHistoryTime));
                    sendBroadcast(intent);
                }
            }
        }, 1000L, 1000L);
        // Unregistered in onDestroy; registered once per service instance.
        registerReceiver(unitsSettingChanged, new IntentFilter(AppDGConfig.UNITS_SETTINGS_CHANGED_BROAD_CAST));
    }

    /**
     * Gives total hours and the minutes left over, without wrapping hours at 24, so 90,000,000 ms
     * gives "25:00" and 3,725,000 ms gives "01:02"; seconds are dropped here.
     */
    public String formatTimeUnit(long timeInMilli) throws ParseException {

            return String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(timeInMilli),
                    TimeUnit.MILLISECONDS.toMinutes(timeInMilli) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeInMilli))
            );

    }

    /**
     * Used below Android O. The Stop action sends ACTION_STOP_HISTORY back to this service, where
     * onStartCommand handles it, and tapping the body opens MainDGActivity with
     * fromNotificationClick set. The builder is also kept in builderDG so refreshDGNotification
     * can reuse it.
     */
    private Notification.Builder buildRunningDGNotification() {
        Intent historyStopIntent = new Intent(getApplicationContext(), this.getClass());
        historyStopIntent.setAction(AppDGConfig.ACTION_STOP_HISTORY);
        PendingIntent stopPendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            stopPendingIntent = PendingIntent.getService(getApplicationContext(), 0,
                    historyStopIntent, PendingIntent.FLAG_MUTABLE);
        else
            stopPendingIntent = PendingIntent.getService(getApplicationContext(), 0,
                    historyStopIntent, 0);
        Notification.Action stopAction =
                new Notification.Action.Builder(R.drawable.icon, "Stop", stopPendingIntent)
                        .build();
        int pendingIntentFlag = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            pendingIntentFlag = PendingIntent.FLAG_MUTABLE;
        PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(context, MainDGActivity.class).putExtra("fromNotificationClick", true),
                pendingIntentFlag);
        builderDG = new Notification.Builder(getApplicationContext());
        builderDG.setContentTitle(getString(R.string.app_name));
        builderDG.setContentText("Speedometer is measuring");
        builderDG.setSmallIcon(R.drawable.icon);
        builderDG.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
        builderDG.setPriority(Notification.PRIORITY_DEFAULT);
        builderDG.setContentIntent(mainActivityPendingIntent);
        builderDG.addAction(stopAction);
        return builderDG;
    }

    /**
     * Creates a soundless channel whose id and name are the app name, then builds the same Stop
     * action and tap target as the older builder and keeps it in builderDG; returns null below
     * Android O.
     */
    public Notification.Builder getDGNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(getString(R.string.app_name));
            notificationChannel.setSound(null, null);
            int pendingIntentFlag = 0;
            PendingIntent mainActivityPendingIntent;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                pendingIntentFlag = PendingIntent.FLAG_MUTABLE;
            mainActivityPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(context, MainDGActivity.class).putExtra("fromNotificationClick", true),
                    pendingIntentFlag);
            Intent historyStopIntent = new Intent(getApplicationContext(), this.getClass());
            historyStopIntent.setAction(AppDGConfig.ACTION_STOP_HISTORY);
            PendingIntent stopPendingIntent;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                stopPendingIntent = PendingIntent.getService(getApplicationContext(), 0,
                        historyStopIntent, PendingIntent.FLAG_MUTABLE);
            else
                stopPendingIntent = PendingIntent.getService(getApplicationContext(), 0,
                        historyStopIntent, 0);
            Notification.Action stopAction =
                    new Notification.Action.Builder(Icon
                            .createWithResource(this, R.drawable.icon), "Stop",
                            stopPendingIntent).build();
            notificationDGManager.createNotificationChannel(notificationChannel);
            builderDG = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Speedometer is measuring")
                    .setContentIntent(mainActivityPendingIntent).setSmallIcon(R.drawable.icon)
                    .addAction(stopAction)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
            return builderDG;

        } else
            return null;
    }


    /**
     * Asks for high-accuracy fixes every second at most, and only when the device has moved at
     * least one metre, so a stationary device may produce no callbacks and speed stays at its last
     * value.
     */
    public void buildLocationRequest() {
        locationDGRequest = new LocationRequest();
        locationDGRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationDGRequest.setInterval(1000);
        locationDGRequest.setFastestInterval(1000);
        locationDGRequest.setSmallestDisplacement(1.0f);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as the system passes when it restarts a START_STICKY service, falls
        // through to the tracking branch. stopSelfResult stops the service only if startId is the
        // latest start request; the broadcast then tells other components that the history was
        // stopped.
        if (intent != null && intent.getAction() != null && AppDGConfig.ACTION_STOP_HISTORY.equals(intent.getAction())) {
            this.stopSelfResult(startId);
            sendBroadcast(new Intent(AppDGConfig.ACTION_STOP_HISTORY));
        } else {
            if (speedometerSQLiteHelper == null) {
                speedometerSQLiteHelper = new SpeedometerSQLiteHelper(context);
            }
            if(dataDGSavingPrefs==null)
                dataDGSavingPrefs=new DataDGSavingPrefs();
            // Client, request and callback are built once; checkGPSDGPermissions requests updates
            // only when all three exist. The point-writing task is scheduled on that same first
            // start only.
            if (fusedLocationDGProviderClient == null) {
                // The stored interval is both the first delay and the period, in milliseconds;
                // scheduleAtFixedRate throws IllegalArgumentException if the period is zero or
                // negative, or if the delay is negative.
                historyDetailInsertIntervalTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                if (!isPause && isRunning)
                                    saveDGHistoryDetail();
                            }
                        },
                        dataDGSavingPrefs.getLongPrefValue(context, AppDGConfig.HISTORY_DETAIL_LAT_LNG_INTERVAL),
                        dataDGSavingPrefs.getLongPrefValue(context, AppDGConfig.HISTORY_DETAIL_LAT_LNG_INTERVAL));
                fusedLocationDGProviderClient = LocationServices.getFusedLocationProviderClient(context);
                buildLocationRequest();
                locationDGCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        super.onLocationResult(locationResult);
                        // Fixes are ignored while paused or before isRunning is set, so time spent
                        // paused adds neither distance nor samples to the average.
                        if (isRunning && !isPause && locationResult != null && locationResult.getLastLocation() != null) {

                            if (isPause) {
                                currentLocation = null;
                            }
                            Location location = locationResult.getLastLocation();
                            if (location == null) {
                                return;
                            }

                            lape = lape + 1;
                            // Running mean without storing samples: new average equals (previous
                            // count times old average plus new speed) divided by the new count,
                            // e.g. speeds 10 then 20 give (1×10 + 20) / 2 = 15.
                            averageSpeed = (((lape - 1) * averageSpeed) + location.getSpeed()) / lape;
                            currentSpeed = location.getSpeed();
                            if (maxSpeed < currentSpeed)
                                maxSpeed = currentSpeed;
                            // Distance is summed between consecutive accepted fixes; when
                            // currentLocation is null (first fix or after a reset through
                            // setCurrentLocation) the fix only becomes the new starting point.
                            if (currentLocation != null) {
                                tripDistance = tripDistance + getDistance(location, currentLocation);
                            }
                            // The broadcast goes out before currentLocation is replaced, so a
                            // receiver that calls getCurrentLocation at once may still see the
                            // previous fix while the speed fields already hold the new values.
                            sendBroadcast(new Intent(AppDGConfig.LOCATION_UPDATED_BROAD_CAST));
                            currentLocation = location;
                            refreshDGNotification();

                        }
                    }
                };
            }
            // Called on every non-stop start, but isFusedLocationsActive keeps
            // requestLocationUpdates from being issued twice; if permission is missing, a later
            // start command retries the request.
            checkGPSDGPermissions();
            isRunning = true;
        }
        // START_STICKY lets the system recreate the service with a null intent, which the check
        // above routes into tracking.
        return START_STICKY;
    }

    /**
     * Great-circle distance in metres between the two fixes' coordinates.
     */
    public double getDistance(Location source, Location dest) {
        return SphericalUtil.computeDistanceBetween(new LatLng(source.getLatitude(), source.getLongitude()),
                new LatLng(dest.getLatitude(), dest.getLongitude()));
    }

    public static long getHistoryID() {
        return historyID;
    }

    public static void setHistoryID(long historyID) {
        SpeedoMeterService.historyID = historyID;
    }

    public static Location getCurrentLocation() {
        return currentLocation;
    }

    public static void setCurrentLocation(Location currentLocation) {
        SpeedoMeterService.currentLocation = currentLocation;
    }

    BroadcastReceiver unitsSettingChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().
                    equals(AppDGConfig.UNITS_SETTINGS_CHANGED_BROAD_CAST)) {
                refreshDGNotification();
            }
        }
    };

    /**
     * Uses the last fix's speed and the saved "speedo_unit" value: "k" converts to km/h, "m" to
     * miles per hour, and any other value leaves metres per second with that raw value as suffix.
     * The double is appended unformatted, so the text can show many decimals.
     */
    private void refreshDGNotification() {
        if (currentLocation == null)
            return;
        double speedInM = currentLocation.getSpeed();
        String speedoUnits = dataDGSavingPrefs.getStringPrefValue(context, "speedo_unit",
                "k");
        String speedoUnitsM = speedoUnits;
        if (speedoUnits.equals("k")) {
            speedInM = MyDGUtility.mPerSecondToKmPerHour(speedInM);
            speedoUnitsM = " km/h";
        } else if (speedoUnits.equals("m")) {
            speedInM = MyDGUtility.mPerSecondToMilesPerHour(speedInM);
            speedoUnitsM = " m/h";
        }
        // builderDG is set only by the notification builders in onCreate, so this skips the update
        // if building failed there.
        if (builderDG != null && notificationDGManager != null) {
            builderDG.setContentText(speedInM + "" + speedoUnitsM);
            notificationDGManager.notify(2000,
                    builderDG.build());
        }
    }

    /**
     * Client, request and callback are created together on the first start; isFusedLocationsActive
     * becomes true once updates are requested and gates both saving and a repeat request.
     */
    FusedLocationProviderClient fusedLocationDGProviderClient;
    LocationRequest locationDGRequest;
    LocationCallback locationDGCallback;
    boolean isFusedLocationsActive;

    /**
     * Writes a point only when a fix exists, updates were requested and the GPS provider is on;
     * the row holds historyID, the fix's speed, the current wall-clock time and its latitude and
     * longitude, with the other fields filled with constants.
     */
    private void saveDGHistoryDetail() {
        if (currentLocation != null && isFusedLocationsActive) {
            if (locationDGManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                double currentLatitude = currentLocation.getLatitude();
                double currentLongitude = currentLocation.getLongitude();
                double currentSpeed = currentLocation.getSpeed();
                speedometerHistoryDetailDGModel = new SpeedometerHistoryDetailDGModel(historyID,
                        currentSpeed, 0, 0,
                        0, 0, -1,
                        System.currentTimeMillis(),
                        "n/a", currentLatitude, currentLongitude);
                speedometerSQLiteHelper.insertUpdateHistoryDetail(speedometerHistoryDetailDGModel);
            }
        }
    }

    /**
     * Below Android M, permission is treated as granted; on M and later a missing fine location
     * permission clears the flag and requests nothing.
     */
    public void checkGPSDGPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            isFusedLocationsActive = false;
        } else {
            if (!isFusedLocationsActive) {
                if (fusedLocationDGProviderClient != null && locationDGRequest != null && locationDGCallback != null) {
                    fusedLocationDGProviderClient.
                            requestLocationUpdates(locationDGRequest,
                                    locationDGCallback, null);
                    isFusedLocationsActive = true;
                }
            }
        }
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static boolean isRunning() {
        return isRunning;
    }


    public static boolean isIsPause() {
        return isPause;
    }

    public static void setIsPause(boolean isPause) {
        SpeedoMeterService.isPause = isPause;
    }

    /**
     * Stops location updates, the receiver and both timers, then clears isRunning and isPause; the
     * speed, distance, time and historyID statics are left as they were for readers after the
     * service ends.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        if (fusedLocationDGProviderClient != null) {
            fusedLocationDGProviderClient.removeLocationUpdates(locationDGCallback);
        }
        isFusedLocationsActive = false;
        if(unitsSettingChanged!=null)
            unregisterReceiver(unitsSettingChanged);
        if (historyDetailInsertIntervalTimer != null) {
            historyDetailInsertIntervalTimer.cancel();
        }
        if(historyDurationTimer != null){
            historyDurationTimer.cancel();
        }
        isRunning = false;
        isPause = false;

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
