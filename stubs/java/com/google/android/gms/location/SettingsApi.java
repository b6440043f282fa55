/*
 * Stand-in for Google Play services' SettingsApi (play-services-location), reached as
 * LocationServices.SettingsApi. Google Play services can't run here, so the answer comes from the
 * platform providers' enabled state: high accuracy needs gps, other priorities except "no power"
 * need gps or network. When unmet, the status's resolution opens the device's location settings.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager manager = PlatformLocations.manager(client.getContext());
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean satisfied = true;
        for (LocationRequest locationRequest : request.getLocationRequests()) {
            if (locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                satisfied &= gps;
            } else if (locationRequest.getPriority() != LocationRequest.PRIORITY_NO_POWER) {
                satisfied &= gps || network;
            }
        }
        Status status = Status.RESULT_SUCCESS;
        if (!satisfied) {
            // The settings screen returns no result, so the caller sees RESULT_CANCELED even after
            // location is turned on, unlike Play services' dialog.
            PendingIntent openSettings = PendingIntent.getActivity(client.getContext(), 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            status = new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location settings are not satisfied", openSettings);
        }
        return new PendingResult<>(new LocationSettingsResult(status));
    }
}
