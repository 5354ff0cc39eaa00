/*
 * Posts a notification that opens AzanActivity when tapped and is removed once tapped.
 * prayerTimeNotification builds the text from the PrayerID and hands it to displayNotification,
 * which uses the channel id from Globals and one fixed notification id.
 */
package org.tordarex;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationHelper {

    private static final String TAG = "NotificationHelper";

    public static void prayerTimeNotification(Context ctx, PrayerID pid) {

        // The PrayerID is joined through toString, so the enum constant name, such as FAJR,
        // appears in the text.
        NotificationHelper.displayNotification(
                ctx,
                "Prayer Notification",
                "Time for " + pid + " prayers");

    }

    public static void displayNotification(
            Context ctx,
            String title,
            String msg) {
        /* clicking the notification goes to main app */
        Intent prayerTimesInfoIntent = new Intent(ctx, AzanActivity.class);
        PendingIntent prayerPendingIntent = PendingIntent.getActivity(ctx,
                0, prayerTimesInfoIntent, 0);

        NotificationCompat.Builder azanNotificationBuilder = new NotificationCompat.Builder(ctx, Globals.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.mescidinebevi)
                .setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(prayerPendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(ctx);

        // The fixed id 45 makes each new notification replace the previous one instead of
        // stacking.
        notificationManager.notify(45, azanNotificationBuilder.build());
    }

}
