/*
 * Stand-in for Google Maps' CameraUpdateFactory (play-services-maps). Maps is Google Play
 * services' renderer, which can't run here; these updates move the stand-in GoogleMap's camera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Centres on the point at the zoom level, keeping tilt and bearing. */
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(current -> new CameraPosition(latLng, zoom, current.tilt, current.bearing));
    }
}
