/*
 * Stand-in for Google Play services' LocationSettingsResult (play-services-location). Google Play
 * services can't run here; SettingsApi answers with one of these. Result and Status are the served
 * play-services-basement ones.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult implements Result {

    private final Status status;

    LocationSettingsResult(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
