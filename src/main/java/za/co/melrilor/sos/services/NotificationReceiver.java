/*
 * On each broadcast, reads the monthly reminder state from SharedPrefsManager and, when it counts
 * as true, posts a fixed reminder on a "reminders" channel. The static notify creates a
 * high-importance channel and builds a notification whose tap target depends on action. An action
 * of "all" in any case opens a web listing page for the app. Any other non-null action opens
 * MainActivity with that action and a "notifications" extra of true. A null action opens the app's
 * launch intent with that extra set to false. Every notification is posted under id 0, so each
 * replaces the last, whoever called notify.
 */
package za.co.melrilor.sos.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.SharedPrefsManager;

public class NotificationReceiver extends BroadcastReceiver {

    final static String TAG = "NotificationReceiver";
    /**
     * Static, so one helper instance is shared by every receiver instance.
     */
    private static SharedPrefsManager prefsMan = new SharedPrefsManager();

    @Override
    public void onReceive(Context context, Intent intent) {
        // When the stored state is text, Boolean.valueOf treats only "true", in any case, as on.
        // Null or any other text, such as "yes", means no reminder.
        boolean isReminderSet = Boolean.valueOf(prefsMan.getMonthlyReminderState(context));

        Logger.d(TAG, "Should we be sending monthly reminders? " + isReminderSet);

        if (isReminderSet) {
            String message = "Test the mySOS application today.";
            String action = "TEST_APP";
            String channelID = "reminders";
            String channelName = "Reminders";

            // The "TEST_APP" action takes notify's MainActivity branch.
            notify(context, message, action, channelID, channelName);
        }
    }

    static public void notify(Context context, String message, String action, String channelId, String channelName){
        Logger.d(TAG, "Action in notification = " + action);

        String appName = context.getResources().getString(R.string.app_name);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_HIGH lets the notification appear as a heads-up. Recreating an existing
            // channel keeps the importance the user has set for it.
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);


        if(action!=null){
            Intent intent;
            // The match ignores case, so "ALL" also goes to the web page branch.
            if (action.equalsIgnoreCase("all")) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=za.co.melrilor.sos"));
            } else {
                // Open the main activity
                intent = new Intent(context, MainActivity.class);
                // setFlags replaces any earlier flags rather than adding to them. CLEAR_TOP reuses
                // a running MainActivity.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Setting the action also makes the PendingIntent differ per action, because the
                // action counts in PendingIntent matching and extras do not.
                intent.setAction(action);
                intent.putExtra("notifications", true);
            }
            try {
                // With FLAG_UPDATE_CURRENT, a later notify with a matching intent reuses the
                // existing PendingIntent and replaces its extras; request code -1 is shared by
                // both branches.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification;
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setTicker(message);
                notificationBuilder.setContentTitle(appName);
                notificationBuilder.setContentText(message);
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification);
                notificationBuilder.setContentIntent(pendingIntent);
                notification = notificationBuilder.build();

                // These flags are added to the built Notification and merge with any defaults it
                // already has. On Android O and later, the channel governs sound, vibration and
                // lights.
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notification.defaults |= Notification.DEFAULT_LIGHTS;

                if (notificationManager != null) {
                    notificationManager.notify(0, notification); // id for subsequent notifications, unique id for notification
                }

            } catch (Exception e) {
                Logger.e(TAG, "Could not notify." + e);
            }

        } else {
                // getLaunchIntentForPackage gives the launcher activity's intent, or null when the
                // package has none. The extra is added only when an intent was found.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (intent != null) {
                intent.putExtra("notifications",false);
                }

            // Any failure while building or posting is logged rather than thrown, so onReceive
            // finishes normally.
            try {
                PendingIntent pendingIntent = PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification;
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setTicker(message);
                notificationBuilder.setContentTitle(appName);
                notificationBuilder.setContentText(message);
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification);
                notificationBuilder.setContentIntent(pendingIntent);
                notification = notificationBuilder.build();

                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notification.defaults |= Notification.DEFAULT_LIGHTS;

                if (notificationManager != null) {
                    notificationManager.notify(0, notification); // id for subsequent notifications, unique id for notification
                }

            } catch (Exception e) {
                Logger.e(TAG, "Could not notify." + e);
            }
        }
    }


}
