/*
 * Records whether the active network is Wi-Fi in a static flag. The flag is recomputed from
 * ConnectivityManager on every broadcast, whatever its action.
 */
package com.quameria.honeyshare.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class WifiReceiver extends BroadcastReceiver {
    /**
     * Process-wide flag. It is false until the first broadcast arrives, and false again whenever
     * there is no active network or the active network is not Wi-Fi.
     */
    public static boolean gotWifi = false;

    public WifiReceiver()
    {

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Grab the ConnectionManager
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // grab the current network info
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();

        // check is Wifi is available, then set Wifi to ready
        if(netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI)
        {
            Log.d("WifiReceiver", "Have Wifi Connection");
            gotWifi = true;
        }
        else
        {
            Log.d("WifiReceiver", "Don't have Wifi Connection");
            gotWifi = false;
        }
    }
}
