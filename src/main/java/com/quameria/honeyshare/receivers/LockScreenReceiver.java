/*
 * Brings up the lock screen activity on screen-off or boot broadcasts, but only for a logged-in
 * user and only while the "lockscreen" preference is on. Before launching it, any active adverts
 * screen is finished, along with its more-info screen. If the first launch throws, the error is
 * logged, the dashboard is opened and the lock screen launch is tried again. Any failure after
 * that is only logged.
 */
package com.quameria.honeyshare.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.quameria.honeyshare.DashboardActivity;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.LockscreenActivity;
import com.quameria.honeyshare.adverts.AdvertsActivity;

public class LockScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        
        // The preference defaults to true, so a missing key counts as enabled. Screen-on
        // broadcasts, which ReceiverService also delivers here, match neither branch and are
        // ignored.
        if( (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) && sp.getBoolean("lockscreen", true)) 
            		|| (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) &&  sp.getBoolean("lockscreen", true) ) ){
            if (HoneyShareApplication.isLoggedIn()) {
                try {
                    // The adverts screen and its more-info screen are closed first, so they are
                    // not left running under the lock screen.
                    AdvertsActivity advertsActivity = AdvertsActivity.getInstance();
                    if (advertsActivity != null && advertsActivity.active) {
                        if (advertsActivity.moreInfo != null) {
                            advertsActivity.moreInfo.finish();
                        }
                        advertsActivity.finish();
                    }

                    try {
                        Intent i = new Intent(context, LockscreenActivity.class);
                        // A receiver context is not an activity, so NEW_TASK is required.
                        // CLEAR_TASK also clears the task the lock screen starts in.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    } catch (Exception f) {
                        Log.e("LockScreenReceiver-1", f.getMessage());
                        // Fallback order: the dashboard is started first, then the lock screen is
                        // launched again with the same flags.
                        context.startActivity(new Intent(context, DashboardActivity.class));
                        Intent i = new Intent(context, LockscreenActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                } catch (Exception f) {
                    Log.e("LockScreenReceiver-2", f.getMessage());
                }
            }
        }
    }
}
