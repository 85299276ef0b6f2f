/*
 * Shows and updates a single ongoing notification that reports a download percentage. show must
 * run first: it fetches the NotificationManager and sets the title and content intent that
 * updateProgress reuses, and cancel also needs the manager. Every post uses the same
 * notificationId, so each update replaces the previous notification. On API 26 and later the
 * channel is created before every post.
 */
package org.jaltatix.trainingapp.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import org.jaltatix.trainingapp.R;

public class DownloadNotification {
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private PendingIntent contentIntent;
    private CharSequence contentTitle;
    /**
     * Fixed id shared by show, updateProgress and cancel; it is what makes updates replace rather
     * than stack.
     */
    private int notificationId = 1;
    private Context context;

    public DownloadNotification(Context context) {
        this.context = context;
    }

    public void show() {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final int icon = android.R.drawable.stat_sys_upload;
        CharSequence tickerText = "Downloading..";
        long when = System.currentTimeMillis();

        mNotification = new Notification(icon, tickerText, when);

        contentTitle = "Updates are being downloaded.";

        Intent notificationIntent = new Intent();
        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        // On API 26 and later a notification without a channel is not shown. Creating a channel
        // whose id already exists just updates it, so repeating the call is harmless.
        String CHANNEL_ID = "DG007";// The id of the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Training Notification";// The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        // setOngoing keeps the user from swiping it away, and the text starts at "0% complete".
        mNotification = new NotificationCompat.Builder(context,CHANNEL_ID)
                .setContentTitle(contentTitle)
                .setContentText("0%" + " " + "complete")
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setTicker("Downloading..")
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_launcher))
                .build();

        mNotificationManager.notify(notificationId, mNotification);
    }

    public void updateProgress(int progress) {
        // Values above 100 are clamped, so 130 shows "100% complete"; values below 0 pass through
        // unchanged.
        if (progress >= 100) {
            progress = 100;
        }
        String notificationText = progress + "%" + " " + "complete";
        String CHANNEL_ID = "DG007";// The id of the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Training Notification";// The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        // Rebuilt from scratch with the title and intent stored by show and posted under the same
        // id; unlike show, no ticker text is set.
        mNotification = new NotificationCompat.Builder(context,CHANNEL_ID)
                .setContentTitle(contentTitle)
                .setContentText(notificationText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_launcher))
                .build();

        mNotificationManager.notify(notificationId, mNotification);
    }

    /**
     * Removes the notification posted under notificationId; this needs show to have set the
     * manager.
     */
    public void cancel() {
        mNotificationManager.cancel(notificationId);
    }
}
