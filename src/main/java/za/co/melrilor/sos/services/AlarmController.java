/*
 * Schedules, cancels and checks a wake-up alarm that broadcasts to OnAlarmReceiver, keyed by a
 * request code the caller picks. All three methods build the same explicit intent, so the request
 * code alone tells alarms apart: cancelAlarm and alarmExists find the PendingIntent made by
 * addAlarm only when they are given the same code.
 */
package za.co.melrilor.sos.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.util.Calendar;

import za.co.melrilor.sos.tools.Logger;

public class AlarmController {
    public static final int REQUEST_CODE_DEFAULT = 0;
    private final long ONE_SECOND = 1000;
    private final long ONE_MINUTE = 60 * ONE_SECOND;
    /**
     * One minute, 60 * 1000 = 60000 ms, used both as the one-shot delay and as the repeat period
     * below.
     */
    private final long alarmInterval = ONE_MINUTE;
    private Context context;

    public AlarmController(Context context) {
        this.context = context;
    }

    public void addAlarm(int interAppRequestCode) {
        // We use an alarm since it will wake up during device sleep.
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, OnAlarmReceiver.class);

        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with this code and intent, so a
        // second addAlarm with the same code replaces the earlier alarm instead of adding one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context,
            interAppRequestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);

        // This calendar only feeds the log line (now plus one minute); it plays no part in
        // scheduling.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.MINUTE, 1);

        // Ensure that device is running Marshmallow and higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and up the alarm is one-shot, 60000 ms after the boot-relative clock, and
            // may fire in Doze; no further alarm fires unless addAlarm is called again.
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + alarmInterval, alarmIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Before API 23 the alarm repeats every minute from the current wall-clock time, so
            // the first one fires at once; from KitKat the timing may drift.
            alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(), alarmInterval,
                alarmIntent);
        } else {
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(), alarmInterval,
                alarmIntent);
        }
        Logger.d("AlarmController", "Alarm set for " + cal.getTime().toString());
    }

    public void cancelAlarm(int intraappRequestCode) {
        Logger.d("AlarmController", "Cancel the alarm.");
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, OnAlarmReceiver.class);

        PendingIntent alarmIntent = PendingIntent.getBroadcast(context,
            intraappRequestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        // The alarm is removed first, then the PendingIntent itself is cancelled, which makes
        // alarmExists return false for this code.
        alarmMgr.cancel(alarmIntent);
        alarmIntent.cancel();
    }

    public boolean alarmExists(int intraappRequestCode) {
        Intent myIntent = new Intent(context, OnAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
            intraappRequestCode, myIntent,
            PendingIntent.FLAG_NO_CREATE);
        return (pendingIntent != null);
    }
}
