/*
 * A Firebase messaging service that turns incoming messages into notifications and registers each
 * new token with Amazon SNS. onCreate creates the notification channel that postNotification later
 * posts to through the shared CHANNEL_ID. onNewToken passes the token to register, which does the
 * SNS registration on a background task. onMessageReceived works out a title and text and posts a
 * notification whose tap opens MainActivity.
 */
package com.cynetix.framework;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welrimex.massageself.MainActivity;
import com.welrimex.massageself.R;

import java.util.Map;

public class MessageReceivingService extends FirebaseMessagingService {
    static String TAG = "FirebaseMessageReceivingService";
    static String CHANNEL_ID = "YMAA_notification";

    @Override
    public void onCreate() {
        createNotificationChannel();
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");
        register(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Fields in the notification payload win, then data keys, then fallbacks; for example,
        // data {"default":"Hi"} with no payload gives the app name as title and "Hi" as text, and
        // with no "default" either the text stays null.
        Map<String, String> data = remoteMessage.getData();
        Context context = getApplicationContext();

        // Check if message contains a notification payload.
        String title = null;
        String message = null;
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            title = notification.getTitle();
            message = notification.getBody();
        }

        // look in data map if it was send that way
        if (title == null) {
            title = data.get("title");
        }

        if (message == null) {
            message = data.get("message");
        }

        if (title == null) {
            title = context.getResources().getString(R.string.app_name);
        }

        if (message == null) {
            message = data.get("default");
        }

        final Intent intent = new Intent(context, MainActivity.class);
        postNotification(intent, context, title, message);
    }

    private void register(final String token) {
        final Context context = getApplicationContext();
        // The AsyncTask moves the AmazonHandler work off the thread the service runs on; the
        // task's result is not used.
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    Resources resources = getResources();
                    AmazonHandler sns = new AmazonHandler(
                            context,
                            Utils.decodeString("BLJBKSEINRMYH4N6NRQB"),
                            Utils.decodeString("[tUfJ:F4i6bYWs2,pkVmCbHsf4CEx:L4CXDBj2,m"),
                            resources.getString(R.string.aws_sns_application_arn),
                            resources.getStringArray(R.array.aws_sns_topic_arn));
                    sns.registerWithSNS(token);
                } catch (AmazonClientException e) {
                    Log.i(TAG, e.getMessage());
                }
                return true;
            }
        }.execute(null, null, null);
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, and there the notification built later
        // needs this channel id to be registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getString(R.string.app_name);
            String description = "Brightpath message";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void postNotification(
            Intent intent,
            Context context,
            String title,
            String message) {
        Log.i(TAG, "sending notification, title: " + title + ", message: " + message);
        // A fixed id makes each new notification replace the one still shown, instead of stacking.
        int notificationId = 1337;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for the same
        // Intent, so only the newest tap target stays valid.
        PendingIntent clickIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_logo)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(clickIntent)
                .setAutoCancel(true);

        notificationManager.notify(notificationId, builder.build());
    }
}
