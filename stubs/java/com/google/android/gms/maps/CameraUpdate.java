/*
 * Stand-in for Google Maps' CameraUpdate (play-services-maps). Maps is Google Play services'
 * renderer, which can't run here; an update turns the stand-in GoogleMap's camera into a new one.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current);
    }

    private final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }

    CameraPosition apply(CameraPosition current) {
        return move.apply(current);
    }
}
