/*
 * Shows one ongoing upload notification and changes its percentage text as an upload advances.
 * show must be called first, because it fetches notificationManager and sets title and
 * contentIntent, which updateProgress reuses and cancel needs. show and updateProgress both build
 * a fresh NotificationCompat notification on channel "DG007" and post it under the same id, so
 * each post replaces the one before it.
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
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.jaltatix.trainingapp.R;

public class UploadNotifier {
    private NotificationManager notificationManager;
    private Notification notification;
    /**
     * The id stays at 1, so every notify call replaces the same notification and cancel removes
     * that one.
     */
    private int notificationId = 1;
    private CharSequence title;
    private PendingIntent contentIntent;
    private Context context;

    public UploadNotifier(Context context) {
        this.context = context;
    }

    /**
     * Posts the notification at "0% complete". setOngoing keeps it in place until cancel is
     * called.
     */
    public void show() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();
        notification = new Notification(android.R.drawable.stat_sys_upload, "Uploading..", when);
        title = "Your Training(s) are being uploaded.";
        Intent notificationIntent = new Intent();
        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        // On Android O and later, a notification needs its channel to exist before it is posted.
        // Creating a channel with an id that already exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // If android Oreo, make a new channel
            NotificationChannel channel = new NotificationChannel("DG007", "Training Notification", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        notification =
                new NotificationCompat.Builder(context, "DG007")
                        .setContentTitle(title)
                        .setContentText("0% complete")
                        .setContentIntent(contentIntent)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                        .build();
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Values of 100 or more are logged and clamped, so 130 shows "100% complete". Values below 0
     * are shown as given.
     */
    public void updateProgress(int progress) {
        if (progress >= 100) {
            Crashlytics.log(Log.DEBUG, "Notification", "Notification crossing 100%");
            progress = 100;
        }
        CharSequence progressString = progress + "% complete";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // If android Oreo, make a new channel
            NotificationChannel channel = new NotificationChannel("DG007", "Training Notification", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // Rebuilds the whole notification with the new text and the title and intent that show
        // set.
        notification =
                new NotificationCompat.Builder(context, "DG007")
                        .setContentTitle(title)
                        .setContentText(progressString)
                        .setContentIntent(contentIntent)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                        .build();
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Needs show to have run first, since notificationManager is only set there.
     */
    public void cancel(){
        notificationManager.cancel(notificationId);
    }
}
