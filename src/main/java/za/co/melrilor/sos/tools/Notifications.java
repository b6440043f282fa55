package za.co.melrilor.sos.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.SOS;
import za.co.melrilor.sos.activities.MainActivity;

/**
 * Helper class for displaying notifications
 */

public class Notifications {

    private static final String TAG = "Notifications";

    /**
     * Display a notification message
     *
     * @param message             the message
     * @param uniqueId            specify a unique id for each notify type, then the new notification will replace
     *                            the currently displayed one of the same id
     * @param channelId           a unique identifier of the channel that this notification is posted to.
     * @param channelName         the user visible name of the channel. You can rename this channel when the
     *                            system locale changes by listening for the ACTION_LOCALE_CHANGED broadcast.
     *                            The recommended maximum length is 40 characters; the value may be
     *                            truncated if it is too long.
     *
     * @param activityClassAction the intent action for the activity started when the user taps on the notification
     */
    public static void notify(String message, String activityClassAction, int uniqueId, String channelId, String channelName) {
        // Uses the system default notification sound.
        notify(message, activityClassAction, uniqueId, channelId, channelName, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * Display a notification message
     *
     * @param message             the message
     * @param uniqueId            specify a unique id for each notify type, then the new notification will replace
     *                            the currently displayed one of the same id
     * @param channelId           a unique identifier of the channel that this notification is posted to.
     * @param channelName         the user visible name of the channel. You can rename this channel when the
     *                            system locale changes by listening for the ACTION_LOCALE_CHANGED broadcast.
     *                            The recommended maximum length is 40 characters; the value may be
     *                            truncated if it is too long.
     *
     * @param activityClassAction the intent action for the activity started when the user taps on the notification
     * @param notificationSound the sound to play for the notification
     */
    public static void notify(String message, String activityClassAction, int uniqueId, String channelId, String channelName, Uri notificationSound) {
        Logger.v(TAG, message);

        int priority = NotificationCompat.PRIORITY_HIGH;
        NotificationManager manager;

        //Build a notification channel for the new Android Oreo devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is harmless, so this runs on every call; on
            // Android O and later importance comes from the channel, not the builder priority.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            manager = (NotificationManager) SOS.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != manager) {
                manager.createNotificationChannel(notificationChannel);
            }
        }

        Intent intent = new Intent(SOS.getContext(), MainActivity.class);
        intent.setAction(activityClassAction);
        intent.putExtra("notifications", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and no flags mean every call shares the same PendingIntent; an existing
        // one is reused, so the extras and action from an earlier call may stay in effect.
        PendingIntent contentIntent = PendingIntent.getActivity(SOS.getContext(), 0, intent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(SOS.getContext(), channelId);
        mBuilder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle("mySOS SA")
                .setContentText(message)
                .setSound(notificationSound);
        // Priority only affects devices before Android O, where channels do not exist.
        if (Build.VERSION.SDK_INT >= 16) {
            mBuilder.setPriority(priority);
        }
        Notification notification = mBuilder.build();
        manager = (NotificationManager) SOS.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != manager) {
            // Reusing uniqueId replaces the notification already shown with that id.
            manager.notify(uniqueId, notification);
        }
    }
}
