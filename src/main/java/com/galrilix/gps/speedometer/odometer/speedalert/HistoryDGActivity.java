/*
 * Shows every stored trip in a vertical list. The base class opens the trip store, then the list
 * gets a linear layout and an adapter filled by one query to that store.
 */
package com.galrilix.gps.speedometer.odometer.speedalert;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.HistoryListAdapter;

/**
 * Lists the saved named trips, newest first, in the unit chosen in the settings.
 */
public class HistoryDGActivity extends ParentDGActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must run first because the base class creates speedometerSQLiteHelper, and the
        // adapter's query below reads it. Before this call the field is still null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        RecyclerView rvHistory = findViewById(R.id.rvHistory);
        rvHistory.setLayoutManager(new LinearLayoutManager(this));
        rvHistory.setAdapter(new HistoryListAdapter(this, speedometerSQLiteHelper.getDGAllHistory(-1, true)));
    }
}
