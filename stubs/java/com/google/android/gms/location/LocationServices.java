/*
 * Stand-in for Google Play services' LocationServices entry point (play-services-location). Google
 * Play services, the on-device program this client binds to, can't run here; these stand-ins
 * serve fused locations from the platform's LocationManager and answer location settings from its
 * providers' state.
 */
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
