package com.google.android.gms.location;

/*
 * Stand-in for Google Play services fused location, which needs Play services on the device. It
 * hands on to android.location.LocationManager's GPS provider.
 */
public class LocationSettingsRequest {

    public static class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
