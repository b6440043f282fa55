/*
 * Stores the start and end times of an automatic timer session in one lazily created instance,
 * caching each in memory and backing it with the "AUTOMATIC_TIMER_SESSION_TIMES" preferences.
 * Getters load from preferences only while the cached value is unset, and setters update memory
 * before trying to persist.
 */
package za.co.melrilor.sos.models;

import android.content.Context;
import android.content.SharedPreferences;

import za.co.melrilor.sos.tools.Logger;

public class Session {
    private final static String TAG = Session.class.getName();

    /**
     * A value of 0 or less means unset, which makes the getter consult preferences.
     */
    private long startTime = 0;
    private long endTime = 0;

    private static Session instance;

    public static Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }

        return instance;
    }

    public long getStartTime(Context context) {
        if (startTime <= 0) {
            if (context == null) {
                Logger.e(TAG, "Cannot retrieve session with a null context.");
                // Returns 0 without caching, so a later call with a context still loads the stored
                // value.
                return 0;
            }
            SharedPreferences prefs = context.getSharedPreferences("AUTOMATIC_TIMER_SESSION_TIMES", Context.MODE_PRIVATE);
            // A missing key gives 0, so an unsaved session stays unset and is reread on the next
            // call.
            startTime = prefs.getLong("SESSION_TIME_START", 0);
        }
        return startTime;
    }

    public void setStartTime(Context context, long startTime) {
        // Updated before the null check, so the new value serves reads even when it cannot be
        // saved.
        this.startTime = startTime;
        if (context == null) {
            Logger.e(TAG, "Cannot persist session with a null context.");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AUTOMATIC_TIMER_SESSION_TIMES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("SESSION_TIME_START", startTime);
        editor.apply();
    }

    public long getEndTime(Context context) {
        // Same lazy load as the start time, against its own key.
        if (endTime <= 0) {
            if (context == null) {
                Logger.e(TAG, "Cannot retrieve session with a null context.");
                return 0;
            }
            SharedPreferences prefs = context.getSharedPreferences("AUTOMATIC_TIMER_SESSION_TIMES", Context.MODE_PRIVATE);
            endTime = prefs.getLong("SESSION_TIME_END", 0);
        }
        return endTime;
    }

    public void setEndTime(Context context, long endTime) {
        this.endTime = endTime;
        if (context == null) {
            Logger.e(TAG, "Cannot persist session with a null context.");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AUTOMATIC_TIMER_SESSION_TIMES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("SESSION_TIME_END", endTime);
        editor.apply();
    }

    @Override
    public String toString() {
        return "Session{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                '}';
    }
}
