/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed registration token is stored through
 * SharedPrefsManager.setPushID. A message with a notification payload is shown as a local
 * notification on the "updates" channel that opens MainActivity when tapped. Data-only messages
 * are logged by sender and otherwise ignored.
 */
package za.co.melrilor.sos.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.activities.MainActivity;
import za.co.melrilor.sos.tools.Logger;
import za.co.melrilor.sos.tools.SharedPrefsManager;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onNewToken(@NonNull String token) {
        Logger.d(TAG, "Refreshed token: " + token);

        // Null or empty tokens are skipped, so the last stored token stays in place.
        if (!TextUtils.isEmpty(token)) {
            SharedPrefsManager.setPushID(this, token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.d(TAG, "From: " + remoteMessage.getFrom());

        // If the application is in the foreground handle both data and notification messages here.
        // Also if you intend on generating your own notifications as a result of a received FCM
        // message, here is where that should be initiated.
        if (remoteMessage.getNotification() != null) {
            Logger.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getBody());
        }
    }

    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
        // activities above it are closed, instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the PendingIntent fire only once. Since request code 0 and the same
        // intent are used every time, all these notifications share one PendingIntent identity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The id "updates" must match the channel created below. On Android O and later, the
        // channel's settings take over from the builder's sound.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "updates")
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not reset the user's settings for it, so
            // this runs on every message.
            NotificationChannel channel = new NotificationChannel("updates",
                    "Updates",
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 1 makes each new message replace the previous notification instead of
        // adding another.
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

}
