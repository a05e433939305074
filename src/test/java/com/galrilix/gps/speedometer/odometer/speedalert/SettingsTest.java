/*
 * Drives the settings screen as a user would, opening it from the navigation drawer. The main test
 * starts a trip and changes every setting. It then checks that the new values appear in the trip
 * notification, the stored preferences, the main screen after it restarts and a newly opened
 * settings screen. The second test opens the colour picker, moves its sliders and cancels, then
 * checks that the stored text colour is still the default.
 */
package com.galrilix.gps.speedometer.odometer.speedalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import helpers.ColorDGAPicker.ColorDGAPicker;

/**
 * Settings screen and colour picker.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() {
        // JUnit runs this after each test, pass or fail.
        AppHost.shutDown();
    }

    /**
     * Records each drawer state change so the test can check that the menu icon set the drawer
     * moving. It then selects the settings item through the menu and launches the activity that
     * selection started.
     */
    private static SettingsDGActivity openSettingsFromDrawer(MainDGActivity main) throws Exception {
        List<Integer> drawerStates = new ArrayList<>();
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerStates.add(newState);
            }
        });
        main.findViewById(R.id.ivNavMenu).performClick();
        // STATE_SETTLING shows the drawer began to animate after the click.
        assertTrue(drawerStates.contains(DrawerLayout.STATE_SETTLING));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        return AppHost.launch(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Finds the radio button by its tag. The tag "m" is also the value later read back from the
     * speedo_unit preference.
     */
    private static void choose(SettingsDGActivity settings, int groupId, String value) {
        RadioGroup group = settings.findViewById(groupId);
        group.findViewWithTag(value).performClick();
    }

    /**
     * Takes the dialog that the text-colour button just opened and sets its three channel sliders.
     * It presses neither OK nor Cancel and leaves that choice to the caller.
     */
    private static ColorDGAPicker pickColor(SettingsDGActivity settings, int red, int green, int blue) {
        settings.findViewById(R.id.btnTextColor).performClick();
        ColorDGAPicker picker = (ColorDGAPicker) ShadowDialog.getLatestDialog();
        picker.<SeekBar>findViewById(R.id.sbRed).setProgress(red);
        picker.<SeekBar>findViewById(R.id.sbGreen).setProgress(green);
        picker.<SeekBar>findViewById(R.id.sbBlue).setProgress(blue);
        return picker;
    }

    @Test
    public void everySettingChangedShowsOnTheMainScreenAndTheTripNotification() throws Exception {
        MainDGActivity main = AppHost.startApp();
        AppHost.answerPermissions(main, true);
        // A running trip with one 10 m/s fix gives the notification a speed to show. After the
        // switch to miles it is expected as 22.4 m/h, since 10 m/s is about 22.37 mph.
        SpeedoMeterService service = AppHost.startTrip(main);
        AppHost.fix(51.5, -0.124, 10f);

        SettingsDGActivity settings = openSettingsFromDrawer(main);
        choose(settings, R.id.rgUnit, "m");
        pickColor(settings, 255, 0, 128).findViewById(R.id.btnColorOk).performClick();
        settings.<SwitchCompat>findViewById(R.id.swSimpleMode).performClick();
        settings.<SwitchCompat>findViewById(R.id.swHudMode).performClick();
        choose(settings, R.id.rgBrightness, "low");
        // Progress 80 is expected to be stored as "120" and to give 120 sp text, so the stored
        // size sits 40 above the slider value.
        settings.<SeekBar>findViewById(R.id.sbTextSize).setProgress(80);
        choose(settings, R.id.rgCoordFormat, "1");
        // Runs main-looper work that is due, such as delivered broadcasts, before the notification
        // and preferences are read.
        AppHost.idle(Duration.ZERO);

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("22.4 m/h", shadowOf(notifications).getNotification(2000).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("m", main.dataDGSavingPrefs.getStringPrefValue(main, "speedo_unit"));
        assertEquals("120", main.dataDGSavingPrefs.getStringPrefValue(main, "pref_text_size"));

        settings.finish();
        // onStart is called directly so the main screen applies the stored settings again after
        // settings closes.
        main.onStart();
        assertEquals("m/h", main.tvUnitDGA.getText().toString());
        assertEquals("mile", main.tvDGATrip.getText().toString());
        assertEquals(Color.rgb(255, 0, 128), main.speedDGATextView.getCurrentTextColor());
        // Simple mode is expected to hide both the extra values block and the address.
        assertEquals(View.GONE, main.clValues.getVisibility());
        assertEquals(View.GONE, main.tvAddress.getVisibility());
        // HUD mode is expected as a vertical flip of the speed layout, with scaleY set to -1.
        assertEquals(-1f, main.constraintDGALayout.getScaleY(), 0f);
        // The "low" brightness choice is expected to set the window's screenBrightness to 0.
        assertEquals(0f, main.getWindow().getAttributes().screenBrightness, 0f);
        // getTextSize is in pixels, so dividing by scaledDensity turns it back into sp for
        // comparison with 120.
        assertEquals(120f, main.speedDGATextView.getTextSize() / main.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        // Coordinate format 1 ends latitude with a hemisphere letter, and the 51.5 fix lies north.
        assertTrue(main.tvLat.getText().toString().endsWith("N"));

        // The reopened screen must show the saved HUD switch, brightness choice and slider
        // position, not their defaults.
        SettingsDGActivity reopened = openSettingsFromDrawer(main);
        assertTrue(reopened.<SwitchCompat>findViewById(R.id.swHudMode).isChecked());
        // The checked button's tag is read back, because that tag is the value the radio group
        // uses.
        assertEquals("low", reopened.findViewById(reopened.<RadioGroup>findViewById(R.id.rgBrightness).getCheckedRadioButtonId()).getTag());
        assertEquals(80, reopened.<SeekBar>findViewById(R.id.sbTextSize).getProgress());
    }

    @Test
    public void colourPickerCancelLeavesTheSavedColour() throws Exception {
        MainDGActivity main = AppHost.startApp();
        SettingsDGActivity settings = openSettingsFromDrawer(main);
        Dialog cancelled = pickColor(settings, 1, 2, 3);
        cancelled.findViewById(R.id.btnColorCancel).performClick();
        assertFalse(cancelled.isShowing());
        // The same colour serves as both the expected value and the default passed to the read.
        // The check therefore holds whether nothing was stored or the default was, and fails if
        // rgb(1,2,3) was kept.
        assertEquals(Color.parseColor("#15b8ff"), main.dataDGSavingPrefs.getIntPrefValue(main, "speedo_text_color", Color.parseColor("#15b8ff")));
    }
}
