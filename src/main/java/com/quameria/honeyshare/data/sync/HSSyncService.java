/*
 * Hosts the sync adapter for the system: onCreate builds one shared HSSyncAdapter under a lock,
 * and onBind hands the framework that adapter's binder.
 */
package com.quameria.honeyshare.data.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;

public class HSSyncService extends Service {

    /**
     * Constants
     */

    private static final String TAG = "HSSyncService";

    /**
     * Other Globals
     */

    public static boolean isValidToken = true;

    /**
     * Synchronise Adapter
     */

    private static Timer timer = new Timer();
    /**
     * Guards creation so that concurrent onCreate calls still leave a single adapter for the
     * process.
     */
    private static final Object sSyncAdapterLock = new Object();
    private static HSSyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new HSSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Service destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Depends on onCreate having already run, which the service lifecycle ensures before
        // binding.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
