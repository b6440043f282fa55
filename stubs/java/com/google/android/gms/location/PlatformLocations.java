/*
 * Part of the stand-in for Google Play services' location client (play-services-location). Google
 * Play services, which fuses location sources on a device, can't run here, so fused locations come
 * from the platform's LocationManager: updates from its gps and network providers and the newer of
 * their last known fixes. Under Robolectric that is the simulated device's location.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

final class PlatformLocations {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    /** The platform listener registered for each caller's listener or callback. */
    private static final Map<Object, android.location.LocationListener> REGISTERED = new HashMap<>();

    private PlatformLocations() {
    }

    /** Registers for updates on both providers; a second request for the same key replaces the first. */
    static synchronized void start(Context context, Object key, LocationRequest request, Looper looper, Consumer<Location> delivery) {
        stop(context, key);
        android.location.LocationListener listener = delivery::accept;
        for (String provider : PROVIDERS) {
            // Priority is ignored: both providers always run, unlike the fused provider, which
            // picks sources by the request's priority.
            manager(context).requestLocationUpdates(provider, request.getFastestInterval(), 0, listener, looper);
        }
        REGISTERED.put(key, listener);
    }

    static synchronized void stop(Context context, Object key) {
        android.location.LocationListener listener = REGISTERED.remove(key);
        if (listener != null) {
            manager(context).removeUpdates(listener);
        }
    }

    /** The newest last known fix of the providers, or null when none has one. */
    static Location last(Context context) {
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location location = manager(context).getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
