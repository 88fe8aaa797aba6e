/*
 * Handles push broadcasts keyed by their "action" extra. Wallet and profile actions become
 * PushUpdate objects built from the intent's extras and are applied through update(). "info" shows
 * the description as a notification that opens either the launcher or a browser link. "bar" and
 * "unbar" post a notice and switch the application's enabled flag. The destination, description
 * and link fields are only overwritten when the matching extra is present, so on a reused instance
 * they can keep earlier values.
 */
package com.quameria.honeyshare.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.LauncherActivity;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.push.PushUpdate;
import com.quameria.honeyshare.push.UserProfileUpdate;
import com.quameria.honeyshare.push.WalletUpdate;

public class PushReceiver extends BroadcastReceiver
{
    String action;
    /**
     * Default text, replaced by the description or by the bar/unbar message. openBrowser reads it
     * as the notification body.
     */
    String notificationText = "Notification";
    String destination;
    /**
     * Compared against the "destination" extra: "application" opens the app and "browser" opens
     * the link.
     */
    String app = "application";
    String web = "browser";
    String description;
    String link;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        PushUpdate pu = null;

        if(intent.getStringExtra("action") != null)
        {
            // Get the action
            action = intent.getStringExtra("action");

            // Set decription and destination
            if(intent.getStringExtra("destination") != null) destination = intent.getStringExtra("destination");
            if(intent.getStringExtra("description") != null) description = intent.getStringExtra("description");
            // The link is only read for "info" pushes aimed at the browser, which is the only case
            // that uses it.
            if(action.equals("info")){
                if (web.equals(destination)) {
                    if(intent.getStringExtra("link") != null) link = intent.getStringExtra("link");
                }
            }

            // Determine actions
            switch (action)
            {
                // Update the current wallet information
                case "walletUpdate":
                    pu = new WalletUpdate(intent.getExtras());
                    break;

                // Update the current user profile
                case "profileUpdate":
                    pu = new UserProfileUpdate(intent.getExtras());
                    break;

                // Both "downlinesUpdate" and "favoritesUpdate" leave pu null, so these actions are
                // accepted but change nothing.
                case "downlinesUpdate":

                    break;

                case "favoritesUpdate":

                    break;

                // Display the description as a notification, opening the app or the browser
                case "info":
                    // An "info" push without a description posts nothing and returns straight
                    // away.
                    if(description != null) {
                        notificationText = description;
                        if (app.equals(destination)) {
							PushUpdate.createNotification(context, LauncherActivity.class, notificationText, PushUpdate.NotificationType.Random);
                        } else if (web.equals(destination)) {
                            openBrowser(context, link);
                        }
                        pu = null;
                    }
                    else
                    	return;
                    break;

                // "bar" posts its notice before disabling the application, so the user is told
                // even though the app is now off.
                case "bar":
                	notificationText = "HoneyShare has been disabled";
					PushUpdate.createNotification(context, LauncherActivity.class, notificationText, PushUpdate.NotificationType.Random);
					HoneyShareApplication.setEnabled(false);
                	pu = null;
                	break;
                	
                // After its notice and re-enabling, this case falls through to default, which only
                // breaks; pu stays null.
                case "unbar":
                	notificationText = "HoneyShare has been enabled";
					PushUpdate.createNotification(context, LauncherActivity.class, notificationText, PushUpdate.NotificationType.Random);
					HoneyShareApplication.setEnabled(true);


                default:
                    break;
            }

            // Perform the update
            if (pu != null) {
                // Only "walletUpdate" and "profileUpdate" set pu, so they are the only actions
                // that reach update().
                pu.update();
            }
        }
    }

    // Show a notification that opens the link in a browser
    private void openBrowser(Context context, String linkA) {
        // With a null link the view intent carries no data.
        Intent resultIntent = new Intent(Intent.ACTION_VIEW);
        if (linkA != null) resultIntent.setData(Uri.parse(linkA));

        // The light blinks red, 1000 ms on and 1000 ms off. The vibration pattern is no delay, 400
        // ms on, 250 ms off, 400 ms on. Because of request code 0 and FLAG_UPDATE_CURRENT, equal
        // intents share one PendingIntent.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_empty_bee)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(notificationText)
                        .setLights(Color.RED, 1000, 1000)
                        .setVibrate(new long[]{0, 400, 250, 400})
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(PendingIntent.getActivity(context, 0, resultIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // The ID is the current time in milliseconds cast to int, which keeps the low 32 bits.
        // Later notifications therefore usually get new IDs and stack instead of replacing earlier
        // ones.
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Build the notification and issues it with notification manager.
        manager.notify((int) System.currentTimeMillis(), mBuilder.build());
    }

    // Returns the currency that this user uses
    String getCurrency(Context context)
    {
        // This reads the default shared preferences, a different file from the package-named
        // preferences that LockScreenReceiver reads.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Get the currency
        return prefs.getString("CURRENCY", "usd");
    }
}
