/*
 * Builds the playback notification and later re-posts it with one action swapped, all through one
 * builder kept on a cached instance. createChannel registers the channel that every builder names;
 * on Android 8 and later a notification on an unregistered channel is not shown.
 * createPlayingNotification and createPausedNotification both go through createNotification, which
 * replaces the stored builder each time it runs. prepareNotification then edits that last
 * builder's action list and posts it again under NOTIFICATION_ID. getInstance keeps one instance
 * per application context.
 */
package com.selmevel.relaxingnaturesounds.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Builds the playback notification (id 101) on channel "com.selmevel.lofi": a play-or-pause action
 * at index 0 and Stop at index 1.
 */
public class NotificationUtils {
    public static final String CHANNEL_ID = "com.selmevel.lofi";
    public static final int NOTIFICATION_ID = 101;

    /**
     * Cached instance, replaced whenever getInstance is given a context whose application context
     * differs from the one held.
     */
    private static NotificationUtils instance;
    private final Context context;
    /**
     * The last builder made by createNotification. It stays null until one is built, and
     * prepareNotification does nothing while it is null.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationUtils(Context context) {
        this.context = context;
    }

    public static NotificationUtils getInstance(Context context) {
        // The comparison is by identity, and the stored context is always the application context,
        // never the caller's own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new NotificationUtils(context.getApplicationContext());
        }
        return instance;
    }

    public void createChannel() {
        // NotificationChannel exists only from API 26, so older devices skip this and rely on
        // NotificationCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel name is the app's name string, found by its resource name.
            // IMPORTANCE_LOW shows the notification without a sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    new ResUtils(context).getString(Constants.RESOURCE_CONSTANTS.STRING_APP_NAME), NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public NotificationCompat.Builder createPlayingNotification(String title, PendingIntent contentIntent, Bitmap bitmap,
                                                                PendingIntent playPauseIntent, PendingIntent stopIntent, String timer) {
        // While playing, the first action shows Pause. The same playPauseIntent is used in both
        // states, so its receiver has to decide what a tap means.
        return createNotification(title, contentIntent, bitmap, stopIntent, timer,
                new NotificationCompat.Action(drawable(Constants.RESOURCE_CONSTANTS.DRAWABLE_PAUSE), "Pause", playPauseIntent));
    }

    public NotificationCompat.Builder createPausedNotification(String title, PendingIntent contentIntent, Bitmap bitmap,
                                                               PendingIntent playPauseIntent, PendingIntent stopIntent, String timer) {
        // The paused twin of the method above: the first action shows Play and fires the same
        // playPauseIntent.
        return createNotification(title, contentIntent, bitmap, stopIntent, timer,
                new NotificationCompat.Action(drawable(Constants.RESOURCE_CONSTANTS.DRAWABLE_PLAY), "Play", playPauseIntent));
    }

    private NotificationCompat.Builder createNotification(String title, PendingIntent contentIntent, Bitmap bitmap,
                                                          PendingIntent stopIntent, String timer, NotificationCompat.Action playPause) {
        // The order of addAction calls fixes the action indexes, play-or-pause at 0 and Stop at 1,
        // which prepareNotification depends on. setOnlyAlertOnce keeps repeated posts, such as
        // timer text updates, from alerting again.
        notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(drawable(Constants.RESOURCE_CONSTANTS.DRAWABLE_LAUNCHER_FOREGROUND))
                .setContentTitle(title)
                .setContentText(timer)
                .setLargeIcon(bitmap)
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(playPause)
                .addAction(new NotificationCompat.Action(drawable("ic_stop"), "Stop", stopIntent));
        return notificationBuilder;
    }

    public NotificationCompat.Builder getNotificationBuilder() {
        return notificationBuilder;
    }

    /**
     * Swaps the action at the index and posts the notification again.
     */
    public void prepareNotification(int index, NotificationCompat.Action action) {
        if (notificationBuilder != null) {
            // mActions is the builder's ArrayList of actions. set replaces one in place, so an
            // index other than 0 or 1 throws IndexOutOfBoundsException.
            notificationBuilder.mActions.set(index, action);
            // Building again and notifying under the same id replaces the posted notification
            // rather than adding a second one.
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    private int drawable(String name) {
        // getIdentifier returns 0 when no drawable has that name.
        return new ResUtils(context).getDrawableId(name);
    }
}
