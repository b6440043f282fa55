/*
 * Keeps the app-wide current location fix and user address in one shared instance, and pushes each
 * valid fix stored through setCurrentLocation to a single listener as a LatLng. A missing fix
 * reads as a 0,0 location, so coordinates of exactly 0,0 count as no fix.
 */
package za.co.melrilor.sos.tools;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import za.co.melrilor.sos.SOS;

/**
 * used to manage location updates and listeners
 */
public class LocationUpdateManager {

    private static final String TAG = "LocationUpdateManager";

    public interface LatLngUpdateListener {
        void latLngUpdated(LatLng latlng);
    }

    private static LocationUpdateManager ourInstance = new LocationUpdateManager();

    private Location currentLocation = null;
    private String userAddress = "";

    /**
     * Only one listener is kept; a new one replaces the old, and null stops notifications.
     */
    private LatLngUpdateListener latLngUpdateListener = null;

    public static LocationUpdateManager getInstance() {
        return ourInstance;
    }

    private LocationUpdateManager() { }

    public void setLatLngUpdateListener(LatLngUpdateListener listener) {
        this.latLngUpdateListener = listener;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
        // Storing null or a 0,0 fix skips the listener: the check swaps null for the 0,0 default,
        // which is invalid.
        if (isCurrentLocationValid()) {
            if (null != latLngUpdateListener) {
                // A throwing listener is logged and swallowed; the new fix stays stored.
                try {
                    LatLng currentLatLng = getCurrentLatLng();
                    latLngUpdateListener.latLngUpdated(currentLatLng);
                } catch (Exception e) {
                    Logger.e(TAG, "LatLngUpdateListener: " + e.getMessage());
                }
            }
        }
    }

    public Location getCurrentLocation() {
        if (null == currentLocation) {
            // This writes the default into the field, so once read the stored location is no
            // longer null.
            currentLocation = new Location("UnsetDefault");
            currentLocation.setLatitude(0.00D);
            currentLocation.setLongitude(0.00D);
        }
        return currentLocation;
    }

    public LatLng getCurrentLatLng() {
        return new LatLng(getCurrentLocation().getLatitude(), getCurrentLocation().getLongitude());
    }

    public static boolean isCurrentLocationValid() {
        // Either coordinate being non-zero passes: latitude 0 with longitude 18.4 is valid, while
        // 0,0 is not.
        return null != getInstance().getCurrentLocation() &&
                (0.0D != getInstance().getCurrentLocation().getLatitude() ||
                        0.0D != getInstance().getCurrentLocation().getLongitude());
    }

    public String getUserAddress() {
        return userAddress;
    }

    public void setUserAddress(String userAddress) {
        this.userAddress = userAddress;
    }

    public String getEnabledProviders() {
        LocationManager locationManager = (LocationManager) SOS.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are listed and joined, e.g. "gps, network"; none enabled gives an
        // empty string.
        List<String> providerStr = locationManager.getProviders(true);
        return TextUtils.join(", ", providerStr);
    }

    public int getAccuracy() {
        // Stays -1 when no valid fix exists; otherwise the accuracy is rounded to a whole number,
        // e.g. 12.6 becomes 13.
        float accuracy = -1.0F;
        if (LocationUpdateManager.isCurrentLocationValid()) {
            accuracy = LocationUpdateManager.getInstance().getCurrentLocation().getAccuracy();
        }
        return Math.round(accuracy);
    }
}
