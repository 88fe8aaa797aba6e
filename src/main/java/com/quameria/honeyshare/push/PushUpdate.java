/*
 * Base for push message handlers: each subclass applies its change in update(), and
 * createNotification posts a system notification that opens a given activity. Each
 * NotificationType has a fixed notification id, so a new notification of that type replaces the
 * previous one. Random instead gets a time-based id, so each one stays separate.
 */
package com.quameria.honeyshare.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.quameria.honeyshare.DashboardActivity;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;

public abstract class PushUpdate {

    public enum NotificationType {
        Wallet(10),
        UserProfile(20),
        Favorites(30),
        Downlines(40),
        Random(50);

        /**
         * Used as the notification id.
         */
        private int value;

        NotificationType(int value) {
            this.value = value;
        }
    };

    public abstract void update();

    public static void createNotification(Context context, Class claz, String text, PushUpdate.NotificationType type) {
        Intent intent = new Intent(context, claz);
        // The static flag is set on every call, before the notification is posted or opened.
        DashboardActivity.updateAffinity = true;
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_empty_bee)
                        .setContentTitle(HoneyShareApplication.getContext().getString(R.string.app_name))
                        .setContentText(text)
                        .setLights(Color.RED, 1000, 1000)
                        .setVibrate(new long[] { 0, 400, 250, 400 })
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int nofifyId = type.value;
        if(type == PushUpdate.NotificationType.Random) {
            // Milliseconds cut to int, so two Random notifications get distinct ids unless posted
            // in the same millisecond.
            nofifyId = (int)System.currentTimeMillis();
        }
        notificationManager.notify(nofifyId, mBuilder.build());
    }

}
