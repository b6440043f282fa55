/*
 * Stand-in for Google Play services' FusedLocationProviderApi (play-services-location), reached as
 * LocationServices.FusedLocationApi with a GoogleApiClient. Google Play services can't run here, so
 * locations come from the platform's LocationManager (see PlatformLocations), delivered on the
 * calling thread's looper.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        PlatformLocations.start(client.getContext(), listener, request, Looper.myLooper(), listener::onLocationChanged);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        PlatformLocations.stop(client.getContext(), listener);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public Location getLastLocation(GoogleApiClient client) {
        return PlatformLocations.last(client.getContext());
    }
}
