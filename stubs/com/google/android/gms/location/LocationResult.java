package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/*
 * Stand-in for Google Play services fused location, which needs Play services on the device. It
 * hands on to android.location.LocationManager's GPS provider.
 */
public class LocationResult {
    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
