/*
 * Stores speedometer trips in a local SQLite database with two tables: one summary row per trip in
 * the history table, and many timestamped samples in the details table, linked to their trip by
 * the historyID column. The writers take a model whose ID is -1 to insert a new row, or a real ID
 * to update that row. The readers build model lists back from cursors, and the full-history reader
 * can convert speeds and distance to the unit chosen in app preferences. Each public method opens
 * the database, does its work and closes it before returning, so no connection is kept between
 * calls.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.AppDGController;

import helpers.MyDGUtility;

import java.util.ArrayList;

import models.SpeedometerHistoryDGModel;
import models.SpeedometerHistoryDetailDGModel;

public class SpeedometerSQLiteHelper extends SQLiteOpenHelper {

    /**
     * Changing this name makes the helper create a new, empty database file instead of opening the
     * existing one.
     */
    private static final String DATABASE_NAME = "SpeedometerDGA.db";

    private static final String HISTORY_TABLE = "historyTable";
    private static final String HISTORY_DETAILS_TABLE = "historyDetailsTable";

    /**
     * This is the primary key of the history table. In the details table, the same column ties
     * each sample to its trip.
     */
    private static final String HISTORY_ID = "historyID";
    private static final String HISTORY_DETAIL_ID = "historyDetailID";

    private static final String HISTORY_NAME = "historyName";
    private static final String START_TIME = "startTime";
    private static final String END_TIME = "endTime";
    private static final String START_ADDRESS = "startAddress";
    private static final String END_ADDRESS = "endAddress";
    private static final String START_LAT = "startLat";
    private static final String START_LNG = "startLng";
    private static final String END_LAT = "endLat";
    private static final String END_LNG = "endLng";

    /**
     * The CURRENT_* columns appear only in the details table and describe a single sample.
     */
    private static final String CURRENT_ADDRESS = "currentAddress";

    /**
     * These four columns are in both tables, so the same constants serve both schemas and all
     * readers.
     */
    private static final String AVERAGE_SPEED = "averageSpeed";
    private static final String MAX_SPEED = "maxSpeed";
    private static final String DISTANCE = "distance";
    private static final String DURATION = "duration";
    private static final String CURRENT_SPEED = "currentSpeed";
    private static final String CURRENT_TIME = "currentTime";


    private static final String CURRENT_LAT = "currentLat";
    private static final String CURRENT_LNG = "currentLng";


    /**
     * The schema version is 1. Raising it makes SQLiteOpenHelper call onUpgrade, which throws away
     * every stored trip.
     */
    public SpeedometerSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet. Times and
     * durations are stored as integers, and coordinates, speeds and distance as reals. The details
     * table has no foreign key, so the link to a trip exists only through the code that writes
     * historyID.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Create history table
        String CREATE_HISTORY_TABLE = "Create Table " + HISTORY_TABLE + "(" +
                HISTORY_ID + " integer primary key autoincrement, " +
                HISTORY_NAME + " text," +
                START_TIME + " integer," +
                END_TIME + " integer," +
                START_ADDRESS + " text," +
                END_ADDRESS + " text," +
                START_LAT + " real," +
                START_LNG + " real," +
                END_LAT + " real," +
                END_LNG + " real," +
                AVERAGE_SPEED + " real," +
                MAX_SPEED + " real," +
                DISTANCE + " real," +
                DURATION + " integer" + ")";

        db.execSQL(CREATE_HISTORY_TABLE);

        // Create history details table
        String CREATE_HISTORY_DETAILS_TABLE = "Create Table " + HISTORY_DETAILS_TABLE + "(" +
                HISTORY_DETAIL_ID + " integer primary key autoincrement, " +
                HISTORY_ID + " integer," +
                CURRENT_ADDRESS + " text," +

                AVERAGE_SPEED + " real," +
                CURRENT_SPEED + " real," +
                MAX_SPEED + " real," +

                DISTANCE + " real," +
                DURATION + " integer," +

                CURRENT_TIME + " integer," +

                CURRENT_LAT + " real," +CURRENT_LNG + " real" + ")";

        db.execSQL(CREATE_HISTORY_DETAILS_TABLE);

    }

    /**
     * Drops both tables and recreates them empty, so a version change deletes every saved trip and
     * sample.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + HISTORY_DETAILS_TABLE);

        onCreate(db);
    }

    /**
     * After an insert this returns the new row ID, or -1 if SQLite rejects the row. After an
     * update it returns the number of rows changed, so the result is not an ID in both cases. For
     * example, saving an existing trip with ID 7 returns 1, not 7.
     */
    public long insertUpdateHistory(SpeedometerHistoryDGModel history) {
        SQLiteDatabase db = this.getWritableDatabase();
        long id;

        ContentValues values = new ContentValues();
        values.put(HISTORY_NAME, history.getName());
        values.put(START_ADDRESS, history.getStartAddress());
        values.put(END_ADDRESS, history.getEndAddress());

        values.put(START_TIME, history.getStartTime());
        values.put(END_TIME, history.getEndTime());

        values.put(START_LAT, history.getStartLat());
        values.put(START_LNG, history.getStartLng());
        values.put(END_LAT, history.getEndLat());
        values.put(END_LNG, history.getEndLng());

        values.put(AVERAGE_SPEED, history.getAverageSpeed());
        values.put(MAX_SPEED, history.getMaxSpeed());
        values.put(DISTANCE, history.getDistance());
        values.put(DURATION, history.getDuration());


        // insert a new row, or update the existing one
        if (history.getHistoryID() == -1)
            id = db.insert(HISTORY_TABLE, null, values);
        else
            id = db.update(HISTORY_TABLE, values, HISTORY_ID + "= ?", new String[]{String.valueOf(history.getHistoryID())});

        db.close(); // Closing database connection
        return id;
    }

    /**
     * Uses the same insert-or-update rule as insertUpdateHistory, keyed on the detail ID and with
     * the same mixed return value. The parent historyID is written as given and is not checked
     * against the history table.
     */
    public long insertUpdateHistoryDetail(SpeedometerHistoryDetailDGModel historyDetail) {
        SQLiteDatabase db = this.getWritableDatabase();
        long id;

        ContentValues values = new ContentValues();
        values.put(HISTORY_ID, historyDetail.getHistoryID());
        values.put(CURRENT_ADDRESS, historyDetail.getCurrentAddress());

        values.put(CURRENT_TIME, historyDetail.getCurrentTime());

        values.put(CURRENT_LAT, historyDetail.getCurrentLat());
        values.put(CURRENT_LNG, historyDetail.getCurrentLng());

        values.put(CURRENT_SPEED, historyDetail.getCurrentSpeed());

        values.put(AVERAGE_SPEED, historyDetail.getAverageSpeed());
        values.put(MAX_SPEED, historyDetail.getMaxSpeed());
        values.put(DISTANCE, historyDetail.getDistance());
        values.put(DURATION, historyDetail.getDuration());


        // insert a new row, or update the existing one
        if (historyDetail.getHistoryDetailID() == -1)
            id = db.insert(HISTORY_DETAILS_TABLE, null, values);
        else
            id = db.update(HISTORY_DETAILS_TABLE, values, HISTORY_DETAIL_ID + "= ?", new String[]{String.valueOf(historyDetail.getHistoryDetailID())});
        db.close(); // Closing database connection
        return id;
    }

    /**
     * The name is bound as a parameter, so quotes in it cannot break the query. The match is
     * exact, and one or more matching rows count as existing.
     */
    public boolean isHistoryNameDGAlreadyExisted(String historyName){
        boolean isExisted = false;
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM " + HISTORY_TABLE+ " WHERE historyName=?";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{historyName});
        if(cursor.getCount() > 0)
            isExisted = true;
        cursor.close();

        db.close();

        return isExisted;

    }

    /**
     * Passing -1 returns every trip, highest ID first; any other ID returns at most that one trip.
     * When shouldOnlyGetNamedHistory is true, trips with an empty name are skipped and speeds and
     * distance are converted for display. When it is false, the values come back exactly as
     * stored.
     */
    public ArrayList<SpeedometerHistoryDGModel> getDGAllHistory(long historyId, boolean shouldOnlyGetNamedHistory) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        ArrayList<SpeedometerHistoryDGModel> dataModelArray = new ArrayList<>();

        if (historyId == -1)
            cursor = db.rawQuery("SELECT * FROM " + HISTORY_TABLE+" Order BY "+ HISTORY_ID + " DESC", null);
        else
            cursor = db.rawQuery("SELECT * FROM " + HISTORY_TABLE + " where " + HISTORY_ID + "=" + historyId, null);

        // Read once before the loop. "k" selects kilometre units and "m" selects mile units; "k"
        // is also the default when the preference is unset.
        String speedoUnit = AppDGController.getDataDGSavingPrefs().getStringPrefValue(AppDGController.getInstance(), "speedo_unit", "k");

        if(shouldOnlyGetNamedHistory) {
            while (cursor.moveToNext()) {

                SpeedometerHistoryDGModel obj = new SpeedometerHistoryDGModel();

                obj.setHistoryID(cursor.getLong(cursor.getColumnIndex(HISTORY_ID)));
                obj.setName(cursor.getString(cursor.getColumnIndex(HISTORY_NAME)));

                // The check comes before the remaining columns are read, so an unnamed trip costs
                // no further cursor reads.
                if(obj.getName().isEmpty())
                    continue;

                obj.setStartAddress(cursor.getString(cursor.getColumnIndex(START_ADDRESS)));
                obj.setEndAddress(cursor.getString(cursor.getColumnIndex(END_ADDRESS)));

                obj.setStartTime(cursor.getLong(cursor.getColumnIndex(START_TIME)));
                obj.setEndTime(cursor.getLong(cursor.getColumnIndex(END_TIME)));

                obj.setStartLat(cursor.getDouble(cursor.getColumnIndex(START_LAT)));
                obj.setStartLng(cursor.getDouble(cursor.getColumnIndex(START_LNG)));
                obj.setEndLat(cursor.getDouble(cursor.getColumnIndex(END_LAT)));
                obj.setEndLng(cursor.getDouble(cursor.getColumnIndex(END_LNG)));

                // For a unit value other than "k" or "m", neither branch runs. Average speed, max
                // speed and distance are then left as the new model holds them.
                if(speedoUnit.equals("k")) {

                    obj.setAverageSpeed(MyDGUtility.mPerSecondToKmPerHour(cursor.getDouble(cursor.getColumnIndex(AVERAGE_SPEED))));
                    obj.setMaxSpeed(MyDGUtility.mPerSecondToKmPerHour(cursor.getDouble(cursor.getColumnIndex(MAX_SPEED))));
                    obj.setDistance(MyDGUtility.mToKm(cursor.getDouble(cursor.getColumnIndex(DISTANCE))));

                } else if(speedoUnit.equals("m")){
                    obj.setAverageSpeed(MyDGUtility.mPerSecondToMilesPerHour(cursor.getDouble(cursor.getColumnIndex(AVERAGE_SPEED))));
                    obj.setMaxSpeed(MyDGUtility.mPerSecondToMilesPerHour(cursor.getDouble(cursor.getColumnIndex(MAX_SPEED))));
                    obj.setDistance(MyDGUtility.mToMile(cursor.getDouble(cursor.getColumnIndex(DISTANCE))));
                }


                // Duration is stored as an integer but read as a double, and it is never converted
                // by unit.
                obj.setDuration(cursor.getDouble(cursor.getColumnIndex(DURATION)));

                dataModelArray.add(obj);
            }
        } else {
            // Unfiltered path: every row is returned with its values exactly as stored and no unit
            // conversion.
            while (cursor.moveToNext()) {

                SpeedometerHistoryDGModel obj = new SpeedometerHistoryDGModel();

                obj.setHistoryID(cursor.getLong(cursor.getColumnIndex(HISTORY_ID)));
                obj.setName(cursor.getString(cursor.getColumnIndex(HISTORY_NAME)));
                obj.setStartAddress(cursor.getString(cursor.getColumnIndex(START_ADDRESS)));
                obj.setEndAddress(cursor.getString(cursor.getColumnIndex(END_ADDRESS)));

                obj.setStartTime(cursor.getLong(cursor.getColumnIndex(START_TIME)));
                obj.setEndTime(cursor.getLong(cursor.getColumnIndex(END_TIME)));

                obj.setStartLat(cursor.getDouble(cursor.getColumnIndex(START_LAT)));
                obj.setStartLng(cursor.getDouble(cursor.getColumnIndex(START_LNG)));
                obj.setEndLat(cursor.getDouble(cursor.getColumnIndex(END_LAT)));
                obj.setEndLng(cursor.getDouble(cursor.getColumnIndex(END_LNG)));

                obj.setAverageSpeed(cursor.getDouble(cursor.getColumnIndex(AVERAGE_SPEED)));
                obj.setMaxSpeed(cursor.getDouble(cursor.getColumnIndex(MAX_SPEED)));
                obj.setDuration(cursor.getDouble(cursor.getColumnIndex(DURATION)));
                obj.setDistance(cursor.getDouble(cursor.getColumnIndex(DISTANCE)));


                dataModelArray.add(obj);
            }
        }

        // The cursor is closed before the database, so no open cursor is left on a closed
        // connection.
        cursor.close();
        db.close();
        return dataModelArray;
    }

    /**
     * Returns one trip's samples in ascending detail ID, which with autoincrement keys is the
     * order they were inserted. An unknown ID gives an empty list, and values come back
     * unconverted.
     */
    public ArrayList<SpeedometerHistoryDetailDGModel> getDGAllHistoryDetailsForHistoryID(long historyId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<SpeedometerHistoryDetailDGModel> dataModelArray = new ArrayList<SpeedometerHistoryDetailDGModel>();

        Cursor cursor = db.rawQuery("SELECT * FROM " + HISTORY_DETAILS_TABLE + " WHERE " + HISTORY_ID + "=" + historyId+"  Order BY "+ HISTORY_DETAIL_ID, null);

        while (cursor.moveToNext()) {
            SpeedometerHistoryDetailDGModel obj = new SpeedometerHistoryDetailDGModel();

            obj.setHistoryDetailID(cursor.getLong(cursor.getColumnIndex(HISTORY_DETAIL_ID)));
            obj.setHistoryID(cursor.getLong(cursor.getColumnIndex(HISTORY_ID)));
            obj.setCurrentAddress(cursor.getString(cursor.getColumnIndex(CURRENT_ADDRESS)));
            obj.setCurrentTime(cursor.getLong(cursor.getColumnIndex(CURRENT_TIME)));

            obj.setCurrentLat(cursor.getDouble(cursor.getColumnIndex(CURRENT_LAT)));
            obj.setCurrentLng(cursor.getDouble(cursor.getColumnIndex(CURRENT_LNG)));

            obj.setCurrentSpeed(cursor.getDouble(cursor.getColumnIndex(CURRENT_SPEED)));
            obj.setAverageSpeed(cursor.getDouble(cursor.getColumnIndex(AVERAGE_SPEED)));
            obj.setMaxSpeed(cursor.getDouble(cursor.getColumnIndex(MAX_SPEED)));
            obj.setDuration(cursor.getDouble(cursor.getColumnIndex(DURATION)));
            obj.setDistance(cursor.getDouble(cursor.getColumnIndex(DISTANCE)));


            dataModelArray.add(obj);
        }

        cursor.close();
        db.close();
        return dataModelArray;
    }

    /**
     * Deletes the trip row first, then deletes its samples only if the trip row existed. The
     * result reflects the second delete whenever it runs. So a trip with no samples is removed but
     * the method returns false, and an unknown ID also returns false with nothing deleted.
     */
    public boolean deleteDGHistory(long historyId){
        SQLiteDatabase db = this.getWritableDatabase();
        int numberOfRowsDeleted = db.delete(HISTORY_TABLE, HISTORY_ID+ "= ?", new String[] {String.valueOf(historyId)});

        if(numberOfRowsDeleted > 0){
            numberOfRowsDeleted = db.delete(HISTORY_DETAILS_TABLE, HISTORY_ID+ "= ?", new String[] {String.valueOf(historyId)});
        }

        db.close(); // Closing database connection

        return numberOfRowsDeleted > 0;
    }

}
