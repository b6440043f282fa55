/*
 * Abstract base for background services that collect and submit location breadcrumbs. Subclasses
 * supply collection, submission, the timing decisions, stopping and the sticky notification. The
 * base supplies a binder whose stopTracking goes to the subclass, a lazily made batch code, a
 * placeholder crumb map, a partial wake lock, and static helpers that check whether a service is
 * running and build or remove the foreground notification.
 */
package za.co.melrilor.sos.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import za.co.melrilor.sos.IBreadcrumbService;
import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.tools.DateHelper;
import za.co.melrilor.sos.tools.DebugHelper;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.RandomnessHelper;

abstract class BreadcrumbsService extends Service {
    private static final String TAG = BreadcrumbsService.class.getSimpleName();

    /**
     * Null until acquireWakeLock succeeds; releaseWakeLock only acts when this is set.
     */
    protected PowerManager.WakeLock wakeLock = null;
    /**
     * Filled on first use by getBatchCode and then reused.
     */
    protected String batchCode;

    /**
     * Bound clients call stopTracking through this stub, and the call is passed on to the
     * subclass's own stopTracking.
     */
    protected IBreadcrumbService.Stub binder = new IBreadcrumbService.Stub() {
        @Override
        public void stopTracking() {
            Logger.d(TAG, "IBreadcrumbService stopTracking");
            BreadcrumbsService.this.stopTracking();
        }
    };

    protected abstract void collectBreadcrumbs();

    /**
     * Commit the submission of the breadcrumbs.
     */
    protected abstract void submitBreadcrumbs();

    protected abstract void stopTracking();
    protected abstract void stopThisService();

    /**
     * Subclasses decide from a before and an after timestamp and a period whether a step is due.
     */
    protected abstract boolean shouldCollectBreadcrumbs(
        final long beforeTimestamp, final long afterTimestamp,
        final long breadcrumbPeriodMS);

    protected abstract boolean shouldSubmitBreadcrumbs(
        final long beforeTimestamp, final long afterTimestamp,
        final long submitPeriodMS);

    protected abstract void showStickyNotification(final String message);
    protected abstract Notification stickyNotification(final String message);

    /**
     * A 5-character alphanumeric code is made only while the field is null or empty, so every
     * later call on this instance returns the same code.
     */
    protected String getBatchCode() {
        if (TextUtils.isEmpty(batchCode)) {
            batchCode = RandomnessHelper.randomAlphaNumeric(5);
        }
        return batchCode;
    }

    protected long getBreadcrumbPeriod() {
        // 85 seconds, which is 85000 ms.
        return TimeUnit.SECONDS.toMillis(85L);
    }

    /**
     * Returns a fresh map that holds the real batch code, device time and battery level, with
     * placeholders for the position: 0.0 for latitude and longitude, 0 for course, and -1 for
     * speed and accuracy.
     */
    protected HashMap<String, Object> emptyCrumb() {
        HashMap<String, Object>map = new HashMap<>();
        String deviceTime = DateHelper.convertTimeToDateString(System.currentTimeMillis());

        map.put("batch_code", getBatchCode());
        map.put("lat", 0.0);
        map.put("lon", 0.0);
        map.put("speed", -1);
        map.put("course", 0);
        map.put("accuracy", -1);
        map.put("device_time", deviceTime);
        map.put("battery", DebugHelper.getBatteryPercentCharged(this));

        return map;
    }

    /**
     * Matches the fully qualified class name against the running services. Returns false for a
     * null class or context, for no match, or when the query throws; Integer.MAX_VALUE places no
     * cap on how many services are listed.
     */
    public static boolean isServiceRunning(Class serviceClass, Context context) {
        if (serviceClass == null) {
            Logger.w(TAG, "Invalid class for checking service.");
            return false;
        }
        if (context == null) {
            Logger.w(TAG, "Invalid context for checking service.");
            return false;
        }
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (serviceClass.getName().equals(service.service.getClassName())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Could not figure out if " + serviceClass.getSimpleName() + " is running.", e);
        }
        return false;
    }

    protected void acquireWakeLock(String wakelockTag) {
        try {
            Logger.d(TAG, "Acquiring wakelock: " + wakelockTag);
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakelockTag);
                // The one-day timeout (86,400,000 ms) lets the lock lapse on its own if
                // releaseWakeLock is never called. Each call makes a new lock and stores it in the
                // field.
                wakeLock.acquire(TimeUnit.DAYS.toMillis(1));
            }
        } catch (Exception e) {
            Logger.e(TAG, "Wakelock acquire exception: " + e.getMessage());
        }
    }

    /**
     * Releases the lock held in the field; the tag is only logged. Releasing a lock that is not
     * held throws a RuntimeException, which is caught and logged here.
     */
    protected void releaseWakeLock(String wakelockTag) {
        try {
            Logger.d(TAG, "Releasing wakelock: " + wakelockTag);
            if (wakeLock != null) {
                wakeLock.release();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Wakelock release exception: " + e.getMessage());
        }
    }

    /**
     * Present a sticky notification to indicate the app is running.
     *
     * @param context Context used to build the notification.
     * @param textContent Text shown in the notification.
     * @param notificationIntentID Action set on the intent that opens the app.
     * @param id Notification channel id.
     * @param name Notification channel name.
     * @return The built notification.
     */
    static protected Notification createStickyNotification(Context context, String textContent, String notificationIntentID, String id, String name) {
        // From Android O a notification must name a channel. Creating a channel whose id already
        // exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        // Create an intent to show the app when the notification is selected.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(notificationIntentID);
        intent.putExtra("notifications", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and no flags, an existing PendingIntent whose intent matches,
        // including its action, is returned as it is; a different notificationIntentID gives a
        // separate one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        Notification notification = new NotificationCompat.Builder(context, id)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentTitle("mySOS SA")
            .setContentText(textContent)
            .setOnlyAlertOnce(true)
            .build();
        // Marks the notification as belonging to a foreground service, so the user cannot swipe it
        // away.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        return notification;
    }

    /**
     * The id must be the one the notification was posted with, or nothing is removed.
     */
    static protected void removeStickyNotification(Context context, int STICKY_NOTIFICATION_ID) {
        NotificationManager mNotificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(STICKY_NOTIFICATION_ID);
        }
    }
}
