/*
 * Stand-in for Google Play services' fused LocationListener (play-services-location). Google Play
 * services can't run here; the stand-in FusedLocationApi calls this with fixes from the platform's
 * LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
