package com.google.android.gms.location;

import android.content.Context;

/*
 * Stand-in for Google Play services fused location, which needs Play services on the device. It
 * hands on to android.location.LocationManager's GPS provider.
 */
public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
