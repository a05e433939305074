/*
 * Exercises the main screen and the trip service through AppHost. Every test starts with GPS
 * enabled, the app launched and location permission granted. Fixes fed by AppHost.fix drive the
 * shown coordinates, address, speeds, distance and notification. The end-trip dialog's three
 * buttons decide whether a trip is saved, kept running, or deleted with its points. A Geocoder
 * shadow answers address look-ups, and AsyncTask work runs at once so its results are visible
 * right after each fix.
 */
package com.galrilix.gps.speedometer.odometer.speedalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import models.SpeedometerHistoryDGModel;

/**
 * Main screen and trips: live location, start, record, pause, end, and GPS switched on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TripTest.DeviceGeocoder.class)
public class TripTest {
    /**
     * Set again in setUp for each test. The text helper reads views from it.
     */
    MainDGActivity main;

    /** The device's geocoding service: answers every look-up with the addresses it was given. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static because Robolectric creates the shadow instance itself, so a test sets the list
         * before sending a fix. The empty default means a fix finds no address.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and maxResults and returns whatever list the test set.
            return addresses;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Makes every AsyncTask's background work run directly on the calling thread, so its
        // results land before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // GPS is enabled before the app starts, so start-up finds the provider on.
        shadowOf(AppHost.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main = AppHost.startApp();
        // Grants location permission to the request that start-up made.
        AppHost.answerPermissions(main, true);
    }

    @After
    public void tearDown() {
        AppHost.shutDown();
    }

    /**
     * Returns the current text of the main screen's TextView with the given id.
     */
    private String text(int id) {
        return main.<android.widget.TextView>findViewById(id).getText().toString();
    }

    @Test
    public void fixShowsCoordinatesInBothFormatsAddressAndClock() {
        Address address = new Address(Locale.ENGLISH);
        address.setAddressLine(0, "10 Downing Street, London");
        DeviceGeocoder.addresses = Collections.singletonList(address);
        AppHost.fix(51.5, -0.125, 0);
        // The default coordinate format prints degrees with six decimals.
        assertEquals("51.500000", text(R.id.tvLat));
        assertEquals("-0.125000", text(R.id.tvLng));
        assertEquals("10 Downing Street, London", text(R.id.tvAddress));

        main.dataDGSavingPrefs.setIntPrefValue(main, "gpsCoordFormat", 1);
        // The broadcast tells the screen to reread the format, and idle delivers it.
        main.sendBroadcast(new Intent("unitsSettingsChanged"));
        AppHost.idle(Duration.ZERO);
        // Format 1 gives degrees, minutes and seconds with a hemisphere letter. Here 51.5° is 51°
        // 30', and -0.125° is 0.125 × 60 = 7.5', which is 7' 30'' west.
        assertEquals("51° 30' 0'' N", text(R.id.tvLat));
        assertEquals("0° 7' 30'' W", text(R.id.tvLng));

        // The clock is blanked first, so the checks below prove that the time-tick broadcast
        // writes it again.
        main.timeTextDGAView.setText("");
        main.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        AppHost.idle(Duration.ZERO);
        // The clock is expected in two-digit hours and minutes, with a separate AM or PM label.
        assertTrue(text(R.id.tv_time).matches("\\d\\d:\\d\\d"));
        assertTrue(text(R.id.tv_time_am_pm).matches("AM|PM"));
    }

    @Test
    public void tripIsRecordedAndSavedWithItsName() {
        SpeedoMeterService service = AppHost.startTrip(main);
        long historyID = SpeedoMeterService.getHistoryID();
        // Starting creates a trip row with a positive id and writes one point straight away.
        assertTrue(historyID > 0);
        assertEquals(1, main.speedometerSQLiteHelper.getDGAllHistoryDetailsForHistoryID(historyID).size());
        assertTrue(main.switchStartStop.isChecked());
        assertEquals(View.VISIBLE, main.clPauseResume.getVisibility());
        assertTrue(shadowOf(main.soundDGAPool).wasResourcePlayed(R.raw.snd_start_history));
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Two fixes about 69.4 m apart, each from the one before, the first from the start point.
        AppHost.fix(51.5, -0.124, 10f);
        // Speeds are in m/s. 20 m/s × 3.6 gives 72.0 km/h for current and max, and the mean of 10
        // and 20, 15 m/s, shows as 54.0. Two legs of about 69.4 m make 138.9 m, shown as 0.1 km.
        AppHost.fix(51.5, -0.123, 20f);
        assertEquals("72.0", text(R.id.tv_speed));
        assertEquals("72.0", text(R.id.tv_max));
        assertEquals("54.0", text(R.id.tv_average));
        assertEquals("0.1", text(R.id.tv_trip));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The trip notification uses id 2000 and shows the current speed with its unit.
        assertEquals("72.0 km/h", shadowOf(notifications).getNotification(2000).extras.getString(Notification.EXTRA_TEXT));

        Dialog dialog = AppHost.endTripDialog(main);
        // Idle lets the dialog be laid out before its button widths are measured.
        AppHost.idle(Duration.ZERO);
        for (int id : new int[] {R.id.btnDontSave, R.id.btnNo, R.id.btnYes}) {
            Button button = dialog.findViewById(id);
            // Each button must be at least as wide as its label's measured text, so no label is
            // cut.
            assertTrue(button.getWidth() >= button.getPaint().measureText(button.getText().toString()));
        }
        dialog.findViewById(R.id.btnYes).performClick();
        // An empty name is refused with a toast, and the row keeps an empty name.
        assertEquals("Please enter trip name", ShadowToast.getTextOfLatestToast());
        assertEquals("", main.speedometerSQLiteHelper.getDGAllHistory(historyID, false).get(0).getName());

        ((EditText) dialog.findViewById(R.id.etName)).setText("Morning ride");
        dialog.findViewById(R.id.btnYes).performClick();
        SpeedometerHistoryDGModel trip = main.speedometerSQLiteHelper.getDGAllHistory(historyID, false).get(0);
        assertEquals("Morning ride", trip.getName());
        // The row stores base units: max and average in m/s, distance in metres, and the end
        // longitude of the last fix.
        assertEquals(20.0, trip.getMaxSpeed(), 1e-6);
        assertEquals(15.0, trip.getAverageSpeed(), 1e-6);
        assertEquals(138.9, trip.getDistance(), 0.5);
        assertEquals(-0.123, trip.getEndLng(), 1e-9);
        // Saving stops the service, turns the switch off and plays the stop sound.
        assertFalse(SpeedoMeterService.isRunning());
        assertNotNull(shadowOf(main).getNextStoppedService());
        assertFalse(main.switchStartStop.isChecked());
        assertTrue(shadowOf(main.soundDGAPool).wasResourcePlayed(R.raw.snd_stop_history));
    }

    @Test
    public void pauseHoldsTimerSpeedsAndPointsAndResumeGoesOn() throws Exception {
        // A short point interval lets the 1.5 s wait below produce more than the start point.
        main.dataDGSavingPrefs.setLongPrefValue(main, "historyDetailLatLngInterval", 200);
        main.dataDGSavingPrefs.setStringPrefValue(main, "speedo_unit", "m");
        main.sendBroadcast(new Intent("unitsSettingsChanged"));
        AppHost.startTrip(main);
        long historyID = SpeedoMeterService.getHistoryID();
        AppHost.fix(51.5, -0.124, 10f);
        // A 10 m/s fix reads 22.4 in miles per hour, with "m/h" and "mile" as the labels.
        assertEquals("22.4", text(R.id.tv_speed));
        assertEquals("m/h", text(R.id.tv_unit));
        assertEquals("mile", text(R.id.tv_trip_unit));
        // Waits in real time and then runs posted updates, so the seconds counter has moved off
        // "00".
        Thread.sleep(1500);
        AppHost.idle(Duration.ZERO);
        assertNotEquals("00", text(R.id.tvTimerS));
        assertTrue(main.speedometerSQLiteHelper.getDGAllHistoryDetailsForHistoryID(historyID).size() > 2);

        main.findViewById(R.id.clPauseResume).performClick();
        assertTrue(SpeedoMeterService.isIsPause());
        // A short wait and idle let pending updates settle before the timer, time and point count
        // are recorded.
        Thread.sleep(300);
        AppHost.idle(Duration.ZERO);
        long time = SpeedoMeterService.getCurrentHistoryTime();
        String shown = text(R.id.tvTimerHM) + text(R.id.tvTimerS);
        int points = main.speedometerSQLiteHelper.getDGAllHistoryDetailsForHistoryID(historyID).size();
        Thread.sleep(1500);
        // While paused, 1.5 s and a new 20 m/s fix must change neither the trip time, the timer
        // text, the shown speed nor the stored points.
        AppHost.fix(51.5, -0.123, 20f);
        assertEquals(time, SpeedoMeterService.getCurrentHistoryTime());
        assertEquals(shown, text(R.id.tvTimerHM) + text(R.id.tvTimerS));
        assertEquals("22.4", text(R.id.tv_speed));
        assertEquals(points, main.speedometerSQLiteHelper.getDGAllHistoryDetailsForHistoryID(historyID).size());

        main.findViewById(R.id.clPauseResume).performClick();
        Thread.sleep(1500);
        AppHost.fix(51.5, -0.122, 20f);
        assertTrue(SpeedoMeterService.getCurrentHistoryTime() > time);
        // After resume the 20 m/s fix is shown as 44.7 m/h, and time and points grow again.
        assertEquals("44.7", text(R.id.tv_speed));
        assertTrue(main.speedometerSQLiteHelper.getDGAllHistoryDetailsForHistoryID(historyID).size() > points);
    }

    @Test
    public void anotherStartCommandStillWritesOnePointPerInterval() throws Exception {
        SpeedoMeterService service = AppHost.startTrip(main);
        long historyID = SpeedoMeterService.getHistoryID();
        // The system delivers a start again, as a repeated or sticky start does.
        service.onStartCommand(new Intent(main, SpeedoMeterService.class), 0, 2);
        // The expected 2 is the start point plus one write from running the timer's tasks once, so
        // the repeated start must not add another point-writing task.
        AppHost.runTimerTasks(service.historyDetailInsertIntervalTimer);
        assertEquals(2, main.speedometerSQLiteHelper.getDGAllHistoryDetailsForHistoryID(historyID).size());
    }

    @Test
    public void noKeepsRecordingAndDontSaveDeletesTheTripAndItsPoints() {
        AppHost.startTrip(main);
        long historyID = SpeedoMeterService.getHistoryID();
        // No keeps the service running, so a second dialog is opened to test Don't save.
        AppHost.endTripDialog(main).findViewById(R.id.btnNo).performClick();
        assertTrue(SpeedoMeterService.isRunning());
        AppHost.endTripDialog(main).findViewById(R.id.btnDontSave).performClick();
        assertTrue(main.speedometerSQLiteHelper.getDGAllHistory(historyID, false).isEmpty());
        assertTrue(main.speedometerSQLiteHelper.getDGAllHistoryDetailsForHistoryID(historyID).isEmpty());
        assertFalse(SpeedoMeterService.isRunning());
    }

    @Test
    public void startNeedsAFixAndThePermission() {
        // With permission granted but no fix yet, starting is refused with a toast.
        main.findViewById(R.id.clStartStop).performClick();
        AppHost.answerPermissions(main, true);
        assertEquals("Waiting for location", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.switchStartStop).performClick();
        // Starting through the switch with permission denied shows a toast, leaves the switch off
        // and creates no trip row.
        AppHost.answerPermissions(main, false);
        assertEquals("Plz enable location permissions", ShadowToast.getTextOfLatestToast());
        assertFalse(main.switchStartStop.isChecked());
        assertTrue(main.speedometerSQLiteHelper.getDGAllHistory(-1, false).isEmpty());
    }

    @Test
    public void runningSwitchWithoutTripRowSaysInvalidHistory() {
        // Forces a running state with no trip row. Pressing start/stop then reports the problem
        // and resets the state to STOPPED.
        main.history_status = MainDGActivity.HISTORY_STATUS.RUNNING;
        main.currentHistoryID = -1;
        main.findViewById(R.id.clStartStop).performClick();
        assertEquals("Invalid history", ShadowToast.getTextOfLatestToast());
        assertEquals(MainDGActivity.HISTORY_STATUS.STOPPED, main.history_status);
    }

    @Test
    public void notificationStopActionStopsTheService() {
        SpeedoMeterService service = AppHost.startTrip(main);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Delivers the intent saved in the notification's first action directly to the service,
        // which must stop itself.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.onStartCommand(stop, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void gpsSwitchedOnAsksAgainAndCancelledResolutionAsksForGps() {
        Object before = shadowOf(main).getLastRequestedPermission();
        // A provider-change broadcast must lead to a new permission request, different from the
        // one made at start-up.
        main.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        AppHost.idle(Duration.ZERO);
        assertNotEquals(before, shadowOf(main).getLastRequestedPermission());

        // With GPS off, granting permission leads to a resolution request through an IntentSender.
        // Cancelling that request shows the GPS toast.
        shadowOf(AppHost.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppHost.answerPermissions(main, true);
        int requestCode = shadowOf(main).getLastIntentSenderRequest().requestCode;
        main.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("Plz enable GPS.", ShadowToast.getTextOfLatestToast());
    }
}
