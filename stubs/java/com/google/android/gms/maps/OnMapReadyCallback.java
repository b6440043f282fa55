/*
 * Stand-in for Google Maps' OnMapReadyCallback (play-services-maps). Maps is Google Play services'
 * renderer, which can't run here; the stand-in SupportMapFragment calls this with its GoogleMap.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
