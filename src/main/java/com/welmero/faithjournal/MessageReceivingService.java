/*
 * Turns an incoming push message bundle into a system notification. saveToLog takes the text
 * stored under the "default" key and passes it to postNotification, but only when Utilities
 * reports notifications as active. postNotification builds a notification that uses the text as
 * both title and body and opens Notifications when tapped. The service returns no binder.
 */
package com.welmero.faithjournal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class MessageReceivingService extends Service {

    private GoogleCloudMessaging gcm;
    public static SharedPreferences savedValues;

    protected static void saveToLog(Bundle extras, Context context) {

        String assembledMessage = "";
        // Bundle keys are unique, so at most one key matches; if none does, the message stays
        // empty and nothing is posted.
        for ( String key : extras.keySet() ) {
            if (key.equals("default")) {
                assembledMessage = extras.getString(key);
            }
        }

        // The null check covers a "default" value that is not a string, and length over 1 also
        // drops one-character text, for example "A".
        if(assembledMessage != null && assembledMessage.length() > 1) {
            if(Utilities.getNotificationsActive(context)) {
                Intent intentAction = new Intent(context, Notifications.class);
                postNotification(intentAction, context, assembledMessage);
            }

        }
    }

    protected static void postNotification(Intent intentAction, Context context, String assembledMessage)
    {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        PendingIntent intent = PendingIntent.getActivity(context, 0,
                intentAction, 20);

        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.faith_icon_app)
                .setContentTitle(assembledMessage)
                .setContentText(assembledMessage)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .getNotification();

        // Posting under a fixed ID replaces any earlier notification from here instead of adding
        // another.
        mNotificationManager.notify(11235, notification);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
