/*
 * Stand-in for Google Play services' FusedLocationProviderClient (play-services-location). Google
 * Play services can't run here, so locations come from the platform's LocationManager (see
 * PlatformLocations). Results are the served play-services-tasks Tasks, already complete.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** Completes with the newest last known fix, or null when there is none. */
    public Task<Location> getLastLocation() {
        return Tasks.forResult(PlatformLocations.last(context));
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        PlatformLocations.start(context, callback, request, looper,
                location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location))));
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        PlatformLocations.stop(context, callback);
        return Tasks.forResult(null);
    }
}
