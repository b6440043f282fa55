/*
 * Stand-in for Google Maps' SupportMapFragment (play-services-maps). Maps is Google Play services'
 * renderer, which can't run here. A real androidx Fragment, inflatable from a layout, whose view is
 * an empty FrameLayout that passes taps to the map. getMapAsync hands each caller, on the main
 * thread, the one GoogleMap this fragment keeps.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final GoogleMap googleMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setOnClickListener(v -> googleMap.click());
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(googleMap));
    }
}
