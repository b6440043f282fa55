/*
 * Stand-in for Google Play services' LocationCallback (play-services-location). Google Play
 * services can't run here; the stand-in FusedLocationProviderClient calls onLocationResult with
 * fixes from the platform's LocationManager.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
