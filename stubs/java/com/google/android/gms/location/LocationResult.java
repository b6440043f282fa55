/*
 * Stand-in for Google Play services' LocationResult (play-services-location). Google Play services
 * can't run here; the stand-in FusedLocationProviderClient wraps each platform fix in one.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class LocationResult {

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(new ArrayList<>(locations));
    }

    public List<Location> getLocations() {
        return locations;
    }

    /** The newest location, the last in the list, or null when there is none. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
