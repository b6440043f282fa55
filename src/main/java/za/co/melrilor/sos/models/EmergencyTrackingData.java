/*
 * Tracks the device time at which emergency tracking started, in one lazily created instance
 * backed by the "emergency_state" preferences so the time survives restarts. A read loads the
 * stored time once, and if none is stored it starts the clock now.
 */
package za.co.melrilor.sos.models;

import android.content.Context;
import android.content.SharedPreferences;

import za.co.melrilor.sos.tools.Logger;

public class EmergencyTrackingData {
    private static final String TAG = EmergencyTrackingData.class.getSimpleName();

    private static EmergencyTrackingData instance;
    /**
     * Values <= 0 mean not yet loaded or set.
     */
    private long startTrackingDeviceTime = -1;

    public static EmergencyTrackingData getInstance() {
        if (instance == null) {
            instance = new EmergencyTrackingData();
        }
        return instance;
    }

    public long getStartTrackingDeviceTime(Context context) {
        if (context == null) {
            Logger.w(TAG, "getStartTrackingDeviceTime given invalid context. Cannot retrieve values.");
            // With no context nothing is read or cached, so the current time is returned on each
            // such call.
            return System.currentTimeMillis();
        }

        if (startTrackingDeviceTime <= 0) {
            SharedPreferences preferences = context.getSharedPreferences("emergency_state", Context.MODE_PRIVATE);
            long time = preferences.getLong("start_tracking_device_time", -1);
            if (time <= 0) {
                // Nothing is stored, so the first read starts tracking now and persists that time
                // through the setter.
                setStartTrackingDeviceTime(context, System.currentTimeMillis());
            } else {
                startTrackingDeviceTime = time;
            }
        }

        return startTrackingDeviceTime;
    }

    public void setStartTrackingDeviceTime(Context context, long startTrackingDeviceTime) {
        // Set first so the value holds in memory even when persisting is skipped.
        this.startTrackingDeviceTime = startTrackingDeviceTime;

        if (context == null) {
            Logger.w(TAG, "setStartTrackingDeviceTime given invalid context. Cannot persist values.");
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("emergency_state", Context.MODE_PRIVATE);
        preferences.edit()
                .putLong("start_tracking_device_time", startTrackingDeviceTime)
                .apply();
    }
}
