/*
 * Stand-in for Google Play services' GoogleApiAvailability (play-services-base). Google Play
 * services, the on-device program the client libraries bind to, can't run here, so the served
 * libraries only report it missing. The stand-in location and maps client in this tree takes its
 * place, so this reports it available. It builds on the served GoogleApiAvailabilityLight
 * (play-services-basement) for error codes and strings.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** The stand-in client is always there. */
    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // Unlike the real one, never null and offers no resolution; requestCode is ignored.
        return new AlertDialog.Builder(activity)
                .setMessage(getErrorString(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public void showErrorNotification(Context context, int errorCode) {
        Toast.makeText(context, getErrorString(errorCode), Toast.LENGTH_LONG).show();
    }
}
