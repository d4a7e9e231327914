/*
 * Turns a broadcast carrying "title" and "text" extras into a system notification that opens
 * MainActivity when tapped. onReceive pulls the extras and hands them to showNotification, which
 * builds the notification on the "Challenge4Reminder" channel and, on Android 8 and later, creates
 * that channel before posting.
 */
package com.velrazo.croberts.mantis.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.velrazo.croberts.mantis.activities.MainActivity;
import com.velrazo.croberts.mantis.shotgun.R;

public class AlarmReceiver extends BroadcastReceiver {

    //
    // Private Methods
    //

    private void showNotification (Context context, String title, String text) {

        // Both title and text are required
        if (title == null || text == null) {
            // A broadcast missing either extra shows nothing rather than a half-filled
            // notification.
            return;
        }

        // Create a notification intent
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every alarm and
        // updates it in place instead of creating new ones.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Build up a notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Challenge4Reminder");
        builder.setAutoCancel(true);
        builder.setDefaults(-1);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.logo_small);
        builder.setTicker("MantisX");
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setDefaults(5);
        builder.setContentIntent(intent);
        builder.setContentInfo("Info");

        // Show the notification
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification shows only on a channel the app has created.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel("Challenge4Reminder",
                    "Reminders", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The fixed id 1 means each new reminder replaces the one already shown.
        notificationManager.notify(1, builder.build());
    }

    //
    // Inherited Methods
    //

    @Override
    public void onReceive (Context context, Intent intent) {

        // Fetch information from the intent and display
        Bundle extras = intent.getExtras();
        // An intent with no extras is ignored, and showNotification also returns when either key
        // is missing.
        if (extras != null) {
            showNotification(context, extras.getString("title"), extras.getString("text"));
        }

    }
}
