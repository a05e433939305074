/*
 * Checks trip history in two ways. The first test saves two named trips through the main screen's
 * end-trip dialog and opens the history screen from its icon. It then reads the list rows, first
 * in kilometres and again after the stored unit is switched to miles. The second test uses the
 * SQLite helper alone: it inserts trips and points, deletes one trip, and checks that the trip's
 * points and name go with it while the other trip keeps its point.
 */
package com.galrilix.gps.speedometer.odometer.speedalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import db.SpeedometerSQLiteHelper;
import models.SpeedometerHistoryDGModel;
import models.SpeedometerHistoryDetailDGModel;

/**
 * History screen and the trip store it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @After
    public void tearDown() {
        // JUnit calls @After methods after every test, whether the test passed or failed.
        AppHost.shutDown();
    }

    /**
     * A single fix at the given speed makes that speed both the trip's maximum and its average.
     * The name is typed before Yes is pressed because Yes with an empty name does not save.
     */
    private static void saveTrip(MainDGActivity main, String name, float speed) {
        AppHost.startTrip(main);
        AppHost.fix(51.5, -0.124, speed);
        Dialog dialog = AppHost.endTripDialog(main);
        ((EditText) dialog.findViewById(R.id.etName)).setText(name);
        dialog.findViewById(R.id.btnYes).performClick();
    }

    /**
     * getChildAt indexes the rows the RecyclerView has laid out, not the adapter's items, so
     * position must be a row that is on screen.
     */
    private static String row(HistoryDGActivity history, int position, int viewId) {
        RecyclerView rvHistory = history.findViewById(R.id.rvHistory);
        return ((TextView) rvHistory.getChildAt(position).findViewById(viewId)).getText().toString();
    }

    @Test
    public void historyIconShowsNamedTripsNewestFirstInTheChosenUnit() throws Exception {
        MainDGActivity main = AppHost.startApp();
        AppHost.answerPermissions(main, true);
        saveTrip(main, "First", 10f);
        saveTrip(main, "Second", 20f);
        // A third trip is left running when history opens, and the list is still expected to hold
        // only the two saved trips.
        AppHost.startTrip(main);

        main.findViewById(R.id.ivHistory).performClick();
        HistoryDGActivity history = AppHost.launch(shadowOf(main).getNextStartedActivity());
        assertEquals(2, ((RecyclerView) history.findViewById(R.id.rvHistory)).getChildCount());
        assertEquals("Second", row(history, 0, R.id.tvTitle));
        assertEquals("First", row(history, 1, R.id.tvTitle));
        // The newest trip got one 20 m/s fix, so both max and average read 72.00 km/h (20 × 3.6).
        // The 0.07 km is the roughly 69 m covered.
        assertEquals("72.00 km/h", row(history, 0, R.id.tvMaxSpeed));
        assertEquals("72.00 km/h", row(history, 0, R.id.tvAverageSpeed));
        assertEquals("0.07 km", row(history, 0, R.id.tvDistance));

        // A new history screen is launched after the change, and its rows are expected in miles.
        main.dataDGSavingPrefs.setStringPrefValue(main, "speedo_unit", "m");
        main.findViewById(R.id.ivHistory).performClick();
        history = AppHost.launch(shadowOf(main).getNextStartedActivity());
        assertEquals("44.70 m/h", row(history, 0, R.id.tvMaxSpeed));
        assertEquals("0.04 miles", row(history, 0, R.id.tvDistance));
    }

    /**
     * Passes -1 as the id and returns the value the helper gives back, which the test uses as the
     * trip's row id.
     */
    private static long insertTrip(SpeedometerSQLiteHelper store, String name) {
        return store.insertUpdateHistory(new SpeedometerHistoryDGModel(-1L, name, "Start", "End", 1000L, 2000L,
                51.5, -0.125, 51.5, -0.124, 10.0, 20.0, 1609.344, 1000.0));
    }

    @Test
    public void deleteRemovesTheTripWithItsPointsAndNamesAreLookedUp() {
        SpeedometerSQLiteHelper store = new SpeedometerSQLiteHelper(RuntimeEnvironment.getApplication());
        long kept = insertTrip(store, "Kept");
        long deleted = insertTrip(store, "Deleted");
        // Kept gets one point and Deleted gets two, so the point counts tell the two trips apart.
        for (long id : new long[]{kept, deleted, deleted}) {
            store.insertUpdateHistoryDetail(new SpeedometerHistoryDetailDGModel(id, 5.0, 0, 0, 0, 0, -1, 1000L, "n/a", 51.5, -0.125));
        }
        assertEquals(2, store.getDGAllHistoryDetailsForHistoryID(deleted).size());
        assertTrue(store.isHistoryNameDGAlreadyExisted("Deleted"));

        // Delete returns true for an existing row and, on the second call, false because no row
        // has that id any more.
        assertTrue(store.deleteDGHistory(deleted));
        assertTrue(store.getDGAllHistory(deleted, false).isEmpty());
        assertTrue(store.getDGAllHistoryDetailsForHistoryID(deleted).isEmpty());
        assertEquals(1, store.getDGAllHistoryDetailsForHistoryID(kept).size());
        assertFalse(store.isHistoryNameDGAlreadyExisted("Deleted"));
        assertFalse(store.deleteDGHistory(deleted));
    }
}
