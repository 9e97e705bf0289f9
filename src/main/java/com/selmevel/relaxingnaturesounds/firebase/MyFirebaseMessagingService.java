/*
 * Turns incoming Firebase Cloud Messaging messages into a system notification that reopens the
 * app, and keeps the install subscribed to a topic. onMessageReceived takes the notification body
 * and hands it to showNotification. showNotification builds a notification that opens MainActivity
 * when tapped and posts it under a fixed ID. onNewToken renews the topic subscription whenever the
 * messaging token changes.
 */
package com.selmevel.relaxingnaturesounds.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selmevel.relaxingnaturesounds.R;
import com.selmevel.relaxingnaturesounds.ui.home.MainActivity;
import com.selmevel.relaxingnaturesounds.utils.NotificationUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        try {

            // getNotification() returns null for data-only messages, and the NullPointerException
            // is caught below, so such messages post nothing.
            showNotification(message.getNotification().getBody());

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    private void showNotification(String message) {

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. CLEAR_TOP brings an already running MainActivity forward instead of
        // stacking a new one on top.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);

        // Called on every message, before the builder posts to channel "com.selmevel.lofi".
        NotificationUtils.getInstance(getApplicationContext()).createChannel();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.selmevel.lofi")
                .setAutoCancel(true)
                .setContentTitle(getApplicationContext().getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.drawable.img_music)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent);

        //Build the notification and issues it with notification manager.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the ID never changes, each new message replaces the previous notification
        // instead of adding another.
        notificationManager.notify(0, notificationBuilder.build()); //0 = ID of notification
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Subscribing on each new token lets messages sent to the topic reach this install without
        // the server storing the token.
        FirebaseMessaging.getInstance().subscribeToTopic("com.selmevel.lofi");
    }
}
