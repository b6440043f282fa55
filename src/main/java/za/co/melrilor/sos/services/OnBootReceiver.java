/*
 * On a broadcast, restores emergency state and then journey state through the AlertManager and
 * JourneyManager singletons, in that order.
 */
package za.co.melrilor.sos.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import za.co.melrilor.sos.tools.AlertManager;
import za.co.melrilor.sos.tools.JourneyManager;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.SharedPrefsManager;

public class OnBootReceiver extends BroadcastReceiver {

    private static final String TAG = OnBootReceiver.class.getSimpleName();

    private SharedPrefsManager prefsMan = new SharedPrefsManager();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            AlertManager.getInstance().setEmergencyStateOnBoot(context);
            JourneyManager.getInstance().setJourneyStateOnBoot(context);
        } catch (Exception e) {
            // Any exception is logged and swallowed so the receiver does not crash. If emergency
            // restore throws, journey restore is skipped.
            Logger.e(TAG, "Exception caught in " + TAG, e);
        }
    }

}
