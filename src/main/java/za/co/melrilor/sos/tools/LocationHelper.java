package za.co.melrilor.sos.tools;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * helper methods for location management.
 */
public class LocationHelper {

    private static final String TAG = "LocationHelper";

    /**
     * Null until startListening runs or the two-argument constructor supplies one; stopListening
     * and getLastKnownLocation dereference it directly.
     */
    private LocationManager locationManager;
    private LocationListener locationListener;

    /**
     * Window used by the two-argument isBetterLocation overload: 120000 ms.
     */
    private static long defaultSignificantPeriod = TimeUnit.MINUTES.toMillis(2); // 2 minutes

    public LocationHelper(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    public LocationHelper(LocationManager locationManager, LocationListener locationListener) {
        this.locationManager = locationManager;
        this.locationListener = locationListener;
    }

    /**
     * Registers the same listener with each provider whose permission is held and which is
     * currently enabled, so it may receive fixes from both, one, or neither, with no signal of
     * which happened.
     */
    public void startListening(Context context, long minNetworkTimeMilli, long minGpsTimeMilli, float minDistanceMeters) {
        if (context != null) {
            // Replaces any manager given to the constructor, so earlier registrations on another
            // manager are not removed by stopListening.
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // listen to the network provider if we have permission to do so
            if (PermissionManager.getInstance().hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                try {
                    // The permission check above can race a revocation, so the SecurityException
                    // is still caught and only logged.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            minNetworkTimeMilli, minDistanceMeters, locationListener);
                } catch (SecurityException e) {
                    Logger.e(TAG, "LocationManager.NETWORK_PROVIDER error: " + e.getMessage());
                }
            }

            // listen to the gps provider if we have permission to do so
            if (PermissionManager.getInstance().hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            minGpsTimeMilli, minDistanceMeters, locationListener);
                } catch (SecurityException e) {
                    Logger.e(TAG, "LocationManager.GPS_PROVIDER error: " + e.getMessage());
                }
            }

        } else {
            Logger.w(TAG, "startListening: Invalid context.");
        }
    }

    /**
     * Throws NullPointerException if neither startListening nor the two-argument constructor set
     * the manager.
     */
    public void stopListening() {
        locationManager.removeUpdates(locationListener);
    }

    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        return isBetterLocation(location, currentBestLocation, defaultSignificantPeriod);
    }

    /**
     * Decides whether a new fix should replace the current best one, trading recency against
     * accuracy within the given window.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation,
                                           long significantTimePeriodMilliseconds) {

        // A missing current fix is always replaced, even by a null candidate; callers may
        // therefore get true with location null.
        if (currentBestLocation == null) return true;
        if (location == null) return false;

        long deltaTime = location.getTime() - currentBestLocation.getTime();
        boolean isMuchMoreRecent = deltaTime > significantTimePeriodMilliseconds;
        // Example with 120000 ms: a fix 150000 ms older gives delta -150000 and is rejected at
        // once.
        boolean isMuchOlder = deltaTime < -significantTimePeriodMilliseconds;
        boolean isNewer = deltaTime > 0;

        if (isMuchMoreRecent) return true;
        else if (isMuchOlder) return false;

        // Accuracy is a radius in metres, so a larger value is worse; the cast truncates, so a
        // difference of 0.6 m counts as equal.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        // Over 200 m worse blocks acceptance even from the same provider.
        boolean isMuchLessAccurate = accuracyDelta > 200;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Order matters: more accurate wins even if slightly older; newer wins if not less
        // accurate, or only slightly less accurate from the same provider.
        if (isMoreAccurate) return true;
        else if (isNewer && !isLessAccurate) return true;
        else if (isNewer && !isMuchLessAccurate && isSameProvider) return true;
        return false;
    }

    /**
     * Checks whether two providers are the same
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Picks the better of the cached network and GPS fixes and publishes it to
     * LocationUpdateManager, which may be null when neither provider has a fix.
     */
    public Location getLastKnownLocation() {
        try {
            Location gpsLocation = null;
            Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location passiveLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            // If the GPS fix is null the network fix wins even if it is also null.
            if (isBetterLocation(networkLocation, passiveLocation)) {
                gpsLocation = networkLocation;
                Logger.d(TAG, "Returning network location");
            } else {
                gpsLocation = passiveLocation;
                Logger.d(TAG, "Returning gps location");
            }

            // update LocationUpdateManager
            LocationUpdateManager.getInstance().setCurrentLocation(gpsLocation);

            return gpsLocation;

        } catch (SecurityException se) {
            Logger.e(TAG, "SecurityException: " + se.getMessage());
            FirebaseCrashlytics.getInstance().recordException(se);
        } catch (Exception e) {
            // A generic exception here is most likely the unset locationManager before
            // startListening.
            Logger.e(TAG, "Have you started listening? " + e.getMessage());
        }

        return null;
    }

    /**
     * Produces a debug string from a map, so key order is not fixed; speed is converted from m/s
     * to km/h, e.g. 10 m/s gives 36.0.
     */
    public static String stringify(Location location) {
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            double speed = (location.getSpeed() * 3.6);
            float course = location.getBearing();
            float accuracy = location.getAccuracy();

            long timeInMliliseconds = location.getTime();
            String deviceTime = DateHelper.convertTimeToDetailedDateString(timeInMliliseconds);

            Map<String, Object> gpsData = new HashMap<>();
            gpsData.put("lat", latitude);
            gpsData.put("lon", longitude);
            gpsData.put("speed", speed);
            gpsData.put("course", course);
            gpsData.put("accuracy", accuracy);
            gpsData.put("device_time", deviceTime);

            return gpsData.toString();
        }

        // Returns the literal text null rather than a null reference.
        return "null";
    }

    /**
     * Creates and returns a default {@link LocationRequest} object with a default update interval of 1 second.
     */
    public static LocationRequest createDefaultLocationRequest() {
        // update interval of 1 second
        return createLocationRequest(1000);
    }

    /**
     * Creates and returns a {@link LocationRequest} object from the given update interval.
     *
     * @param updateInterval location update interval (in ms).
     */
    public static LocationRequest createLocationRequest(long updateInterval) {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(updateInterval);
        // Fastest equals interval here, so updates are not delivered faster than requested.
        mLocationRequest.setFastestInterval(updateInterval);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return mLocationRequest;
    }

    /**
     * Creates and returns a {@link LocationRequest} object from the given update and fastest update intervals.
     *
     * @param updateInterval  location update interval (in ms).
     * @param fastestInterval piggyback location update interval (in ms).
     */
    public static LocationRequest createLocationRequest(long updateInterval, long fastestInterval) {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(updateInterval);
        mLocationRequest.setFastestInterval(fastestInterval);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return mLocationRequest;
    }

    /**
     * Creates and returns a {@link LocationRequest} object with a passive listening setup.
     */
    public static LocationRequest createLocationRequestPassive() {
        LocationRequest mLocationRequest = new LocationRequest();
        // No interval is set; this request only receives fixes other clients cause.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
        return mLocationRequest;
    }

    /**
     * Asynchronously checks the device's location settings against the given request. Uses Google's Play Services Location API.
     * The result can be obtained via a {@link ResultCallback} object.
     *
     * @param googleApiClient initialized and connected {@link GoogleApiClient} object.
     * @param locationRequest initialized {@link LocationRequest} object. See {@link #createLocationRequest(long)} or {@link #createLocationRequest(long, long)} or {@link #createLocationRequestPassive()}.
     * @param resultCallback  object to handle results.
     */
    public static void checkLocationSettings(GoogleApiClient googleApiClient, LocationRequest locationRequest, ResultCallback<LocationSettingsResult> resultCallback) {
        // Each guard logs and returns without calling the callback, so a caller waiting for a
        // result never hears back.
        if (googleApiClient == null || !googleApiClient.isConnected()) {
            Logger.e(TAG, "Invalid Google API Client provided.");
            return;
        }

        if (locationRequest == null) {
            Logger.e(TAG, "Invalid location request.");
            return;
        }

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        // Legacy SettingsApi call; the result is delivered asynchronously only if a callback is
        // set.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

        if (resultCallback != null) {
            result.setResultCallback(resultCallback);
        }
    }

    /**
     * Starts fused/cached location updates and sets a location listener. Note, you need to call {@link #stopFusedLocationUpdates(GoogleApiClient, com.google.android.gms.location.LocationListener)}, eventually.
     *
     * @param googleApiClient        initialized and connected {@link GoogleApiClient} object.
     * @param locationRequest        initialized {@link LocationRequest} object. See {@link #createLocationRequest(long)} or {@link #createLocationRequest(long, long)} or {@link #createLocationRequestPassive()}.
     * @param locationChangedListener {@link com.google.android.gms.location.LocationListener} object to handle changes to location.
     */
    public static void startFusedLocationUpdates(GoogleApiClient googleApiClient, LocationRequest locationRequest,
                                                 com.google.android.gms.location.LocationListener locationChangedListener) {
        if (googleApiClient == null || !googleApiClient.isConnected()) {
            Logger.e(TAG, "Invalid Google API Client provided.");
            return;
        }

        if (locationRequest == null) {
            Logger.e(TAG, "Invalid location request.");
            return;
        }

        if (locationChangedListener == null) {
            Logger.e(TAG, "Invalid location listener.");
            return;
        }

        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationChangedListener);
        } catch (SecurityException e) {
            Logger.e(TAG, "LocationServices.FusedLocationApi error: " + e.getMessage());
        }
    }

    /**
     * Stops location updates for the given location listener.
     *
     * @param googleApiClient initialized and connected {@link GoogleApiClient} object.
     */
    public static void stopFusedLocationUpdates(GoogleApiClient googleApiClient, com.google.android.gms.location.LocationListener locationChangedListener) {
        if (googleApiClient == null || !googleApiClient.isConnected()) {
            Logger.e(TAG, "Invalid Google API Client provided.");
            return;
        }

        if (locationChangedListener == null) {
            Logger.e(TAG, "Invalid location listener.");
            return;
        }

        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationChangedListener);
    }

    /**
     * Obtains the last known location obtained from the fused location API. If unavailable, a default Location object is returned.
     *
     * @param googleApiClient initialized and connected {@link GoogleApiClient} object.
     */
    public static Location getLastKnownFusedLocation(GoogleApiClient googleApiClient) {
        Location bestLoc = null;

        if (googleApiClient == null || !googleApiClient.isConnected()) {
            Logger.e(TAG, "Invalid Google API Client provided.");
        } else {
            try {
                bestLoc = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            } catch (SecurityException e) {
                Logger.e(TAG, "getLastKnownFusedLocation error: " + e.getMessage());
            }
        }

        // Falls back to a 0,0 location instead of null; LocationUpdateManager treats exactly 0,0
        // as invalid, so callers can test it that way.
        if (bestLoc == null) {
            // If we fail to obtain the user's location, then we give a default location
            bestLoc = new Location("UnsetDefault");
            bestLoc.setLatitude(0.00D);
            bestLoc.setLongitude(0.00D);
        }

        return bestLoc;
    }
}
