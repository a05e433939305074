/*
 * Builds the settings screen from five saved choices, plus a text size and a text colour. Radio
 * groups and switches go through two shared binders, while the seek bar and the colour button have
 * listeners of their own. Every write path ends in announceDGChange, so each saved change is
 * followed by one broadcast. Saved values are read only once, in onCreate, and change after that
 * only through these listeners.
 */
package com.galrilix.gps.speedometer.odometer.speedalert;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.AppDGConfig;
import helpers.ColorDGAPicker.ColorDGAPicker;

/**
 * Each control shows its saved value, saves a change under the key and type its readers use, and
 * announces it with "unitsSettingsChanged" so the main screen and the trip notification redraw.
 */
public class SettingsDGActivity extends ParentDGActivity {
    /**
     * Smallest size the seek bar can give. Progress 0 means 40 sp, so a saved "160" shows as
     * progress 120 and progress 120 saves "160".
     */
    static final int MIN_TEXT_SIZE = 40;

    /**
     * Lets bindDGChoice save a radio button's tag without knowing the key or its type. The
     * coordinate-format writer parses the tag to an int, and the others store it as a string. The
     * boolean result is ignored.
     */
    interface DGPrefWriter {
        boolean write(String value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        bindDGChoice(R.id.rgUnit, dataDGSavingPrefs.getStringPrefValue(context, "speedo_unit", "k"),
                value -> dataDGSavingPrefs.setStringPrefValue(context, "speedo_unit", value));
        bindDGChoice(R.id.rgBrightness, dataDGSavingPrefs.getStringPrefValue(context, "speedo_brightness", "high"),
                value -> dataDGSavingPrefs.setStringPrefValue(context, "speedo_brightness", value));
        // The saved int is matched as text: a stored 0 selects the button tagged "0". Choosing a
        // button whose tag is not a number would make Integer.parseInt throw.
        bindDGChoice(R.id.rgCoordFormat, String.valueOf(dataDGSavingPrefs.getIntPrefValue(context, AppDGConfig.GPS_COORD_FORMAT)),
                value -> dataDGSavingPrefs.setIntPrefValue(context, AppDGConfig.GPS_COORD_FORMAT, Integer.parseInt(value)));
        bindDGSwitch(R.id.swSimpleMode, "speedo_simple_mode");
        bindDGSwitch(R.id.swHudMode, "speedo_hud_mode");

        TextView tvTextSize = findViewById(R.id.tvTextSize);
        SeekBar sbTextSize = findViewById(R.id.sbTextSize);
        String textSize = dataDGSavingPrefs.getStringPrefValue(context, "pref_text_size", "160");
        tvTextSize.setText(textSize + " sp");
        // Float parsing accepts "160" as well as "160.0", and the cast drops any fraction. The
        // progress is set before the listener is attached, so restoring the value saves and
        // broadcasts nothing.
        sbTextSize.setProgress((int) Float.parseFloat(textSize) - MIN_TEXT_SIZE);
        sbTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Turns progress back into sp, so progress 0 saves "40". The size is stored as a
                // string because that is how it is read above. Every step of a drag saves and
                // broadcasts.
                String size = String.valueOf(progress + MIN_TEXT_SIZE);
                tvTextSize.setText(size + " sp");
                dataDGSavingPrefs.setStringPrefValue(context, "pref_text_size", size);
                announceDGChange();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        View vTextColor = findViewById(R.id.vTextColor);
        // The swatch and the picker both read the colour through getDGTextColor, so the picker
        // opens on the latest saved colour rather than the one read at onCreate.
        vTextColor.setBackgroundColor(getDGTextColor());
        findViewById(R.id.btnTextColor).setOnClickListener(view ->
                new ColorDGAPicker(this, getDGTextColor(), color -> {
                    dataDGSavingPrefs.setIntPrefValue(context, "speedo_text_color", color);
                    vTextColor.setBackgroundColor(color);
                    announceDGChange();
                }).show());
    }

    private int getDGTextColor() {
        // The default is used only while no colour has been saved.
        return dataDGSavingPrefs.getIntPrefValue(context, "speedo_text_color", Color.parseColor("#15b8ff"));
    }

    /**
     * Checks the radio button whose tag is the saved value, and saves the tag of the one chosen.
     */
    private void bindDGChoice(int groupId, String savedValue, DGPrefWriter writer) {
        RadioGroup group = findViewById(groupId);
        View saved = group.findViewWithTag(savedValue);
        // A saved value with no matching tag leaves the group as the layout sets it. The check
        // happens before the listener is attached, so restoring saves nothing.
        if (saved != null) group.check(saved.getId());
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            RadioButton checked = radioGroup.findViewById(checkedId);
            // The isChecked test skips callbacks for a button that is being unchecked. A cleared
            // group passes -1, which finds no view, so only a real selection is saved.
            if (checked != null && checked.isChecked()) {
                writer.write((String) checked.getTag());
                announceDGChange();
            }
        });
    }

    private void bindDGSwitch(int switchId, String key) {
        SwitchCompat switchCompat = findViewById(switchId);
        // A key that was never saved reads as off.
        switchCompat.setChecked(dataDGSavingPrefs.getBooleanPrefValue(context, key, false));
        switchCompat.setOnCheckedChangeListener((button, isChecked) -> {
            dataDGSavingPrefs.setBooleanPrefValue(context, key, isChecked);
            announceDGChange();
        });
    }

    private void announceDGChange() {
        // The intent carries no extras, so receivers must read the preferences again themselves.
        sendBroadcast(new Intent(AppDGConfig.UNITS_SETTINGS_CHANGED_BROAD_CAST));
    }
}
