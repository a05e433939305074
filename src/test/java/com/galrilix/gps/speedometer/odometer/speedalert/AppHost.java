package com.galrilix.gps.speedometer.odometer.speedalert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.ProcessLifecycleOwner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.AppDGController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays the host's part under Robolectric, and no more: sets up the manifest's content providers,
 * launches the launcher activity and each activity that the app then starts, and runs the main
 * looper and its clock.
 */
class AppHost {
    static final List<ActivityController<?>> activities = new ArrayList<>();
    static final List<ServiceController<?>> services = new ArrayList<>();

    @SuppressWarnings("unchecked")
    static void setUpProviders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        }
    }

    /** The app from its launcher icon to the screen the splash hands over to. */
    static <T extends Activity> T startApp() throws Exception {
        setUpProviders();
        Context app = RuntimeEnvironment.getApplication();
        Activity splash = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent next = null;
        for (int seconds = 0; seconds < 30 && next == null; seconds++) {
            idle(Duration.ofSeconds(1));
            for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null) next = started;
            }
        }
        return launch(next);
    }

    /** Starts the activity that an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch(Intent intent) throws Exception {
        Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // As the system does, an activity that finished itself goes once the next one shows.
        for (ActivityController<?> earlier : activities) {
            if (earlier.get().isFinishing() && !earlier.get().isDestroyed()) earlier.close();
        }
        activities.add(controller);
        idle(Duration.ZERO);
        return controller.get();
    }

    /** The user's answer to the app's last permission request. */
    static void answerPermissions(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(Duration.ZERO);
    }

    /** The device's GPS gives a fix. */
    static void fix(double latitude, double longitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        idle(Duration.ofSeconds(2));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        idle(Duration.ZERO);
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Starts the service that the app last asked for, as the system would. */
    static SpeedoMeterService startRequestedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<SpeedoMeterService> controller = Robolectric.buildService(SpeedoMeterService.class, intent).create();
        services.add(controller);
        SpeedoMeterService service = controller.get();
        service.onStartCommand(intent, 0, 1);
        idle(Duration.ZERO);
        return service;
    }

    /** The user starts a trip with a fix at the start point; returns the service the app started. */
    static SpeedoMeterService startTrip(MainDGActivity main) {
        fix(51.5, -0.125, 0);
        main.findViewById(R.id.clStartStop).performClick();
        answerPermissions(main, true);
        return startRequestedService();
    }

    /** The user ends the running trip: the save dialog. */
    static Dialog endTripDialog(MainDGActivity main) {
        main.findViewById(R.id.clStartStop).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Ends what a test left running: its screens, its service and the trip state kept in statics. */
    static void shutDown() {
        for (ServiceController<?> controller : services) {
            if (SpeedoMeterService.context == controller.get()) controller.destroy();
        }
        for (ActivityController<?> controller : activities) {
            if (!controller.get().isDestroyed()) controller.close();
        }
        idle(Duration.ofSeconds(1));
        // The process ends with the test: its application no longer observes the process lifecycle.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver((AppDGController) RuntimeEnvironment.getApplication());
        services.clear();
        activities.clear();
        SpeedoMeterService.isRunning = false;
        SpeedoMeterService.isPause = false;
        SpeedoMeterService.historyID = -1;
        SpeedoMeterService.currentLocation = null;
        SpeedoMeterService.lape = SpeedoMeterService.currentHistoryTime = 0;
        SpeedoMeterService.averageSpeed = SpeedoMeterService.maxSpeed = SpeedoMeterService.currentSpeed = SpeedoMeterService.tripDistance = 0;
    }

    /**
     * Runs now what a screen's or the service's timer would run later (its delay is not the rule
     * under test).
     */
    static void runTimerTasks(Timer timer) throws Exception {
        Field queueField = Timer.class.getDeclaredField("queue");
        queueField.setAccessible(true);
        Object queue = queueField.get(timer);
        Field tasksField = queue.getClass().getDeclaredField("queue");
        tasksField.setAccessible(true);
        for (TimerTask task : (TimerTask[]) tasksField.get(queue)) {
            if (task != null) task.run();
        }
        idle(Duration.ZERO);
    }

    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
