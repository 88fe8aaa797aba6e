/*
 * A sticky foreground service that owns the lock-screen receiver and the GPS location requests,
 * passing each fix to OpenWeatherMap. onCreate registers LockScreenReceiver for screen on/off and
 * starts the regular location updates. onStartCommand posts the foreground notification. The
 * static entry points reach the running service through the static instance and only log when it
 * is absent. Two listeners share one LocationManager: the regular one follows the auto-location
 * setting, and the refresh one takes a single fix and then restarts the regular updates.
 */
package com.quameria.honeyshare.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.LauncherActivity;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.data.weather.OpenWeatherMap;
import com.quameria.honeyshare.receivers.LockScreenReceiver;

public class ReceiverService extends Service {

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver mReceiver;
    /**
     * Fetched lazily by whichever location method runs first, so each method checks it for null.
     */
    LocationManager lMngr;
    /**
     * Set in both onCreate and onStartCommand and cleared in onDestroy. While it is null, the
     * static requests below only log and do nothing.
     */
    static ReceiverService instance = null;
    String provider = null;
    CountDownTimer flipFlopTimer = null;

    /**
     * Swaps the regular updates for a single refresh fix, after which the regular updates resume.
     */
    public static void DoRefreshLocation() {
        if (instance != null) {
            instance.doRefreshLocationReceiver();
            Log.e("DoRefreshLocation","The RefreshLocationReceiverService started.");
        } else {
            Log.e("DoRefreshLocation","The RefreshLocationReceiverService has not started.  Unable to perform request.");
        }
    }

    public static void DoLocationRequest() {
        if (instance != null) {
            instance.doLocationReceiver();
            Log.e("DoLocationRequest","The LocationReceiverService started.");
        } else {
            Log.e("DoLocationRequest","The LocationReceiverService has not started.  Unable to perform request.");
        }
    }

    /**
     * Removes only the regular listener; a pending refresh request stays active.
     */
    public static void StopLocationRequest() {
        if (instance != null) {
            instance.stopLocationReceiver();
            Log.e("StopLocationRequest","The LocationReceiverService stopped.");
        } else {
            Log.e("StopLocationRequest","The LocationReceiverService has not available.  Unable to perform request.");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;

        Log.i("LocalService","Received start id " + startId + ": " + intent);

        // The title is the app name and the text is empty.
        LoadNotification ln = new LoadNotification(getString(R.string.app_name), "");
        ln.notifyMessage();

        // With START_STICKY the system recreates the service after killing it and calls
        // onStartCommand again with a null intent.
        return START_STICKY; // run until explicitly stopped.
    }

    @Override
    public void onCreate() {
        Log.d("BootTest", "onReceived : Boot completed");

        instance = this;

        // Screen-on is also registered, but LockScreenReceiver acts only on screen-off and boot.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.setPriority(999);

        mReceiver = new LockScreenReceiver();
        registerReceiver(mReceiver, filter);

        // Location updates begin as soon as the service is created, before any start command
        // arrives.
        doLocationReceiver();

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        stopLocationReceiver();
        // stopLocationReceiver on the previous line guarantees that lMngr is non-null here.
        lMngr.removeUpdates(refreshLocationListener);
        instance = null;
        super.onDestroy();
    }

    private void stopLocationReceiver() {
        if (lMngr == null) lMngr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        lMngr.removeUpdates(locationListener);
    }

    private void doLocationReceiver() {
        if (lMngr == null) lMngr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Clearing the previous request first means each call re-applies the current mode and
        // frequency.
        lMngr.removeUpdates(locationListener);

        if (lMngr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (HoneyShareApplication.isAutoLocation()) {
                // Auto mode: the interval comes from locationUpdateFrequency in milliseconds, and
                // the minimum distance is 0. The log uses integer division, so 900000 ms logs as
                // 15 minutes.
                lMngr.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        HoneyShareApplication.locationUpdateFrequency(),
                        0f,
                        locationListener);
                Log.e("ReceiverService", "GPS auto-location updates are starting. Freq is " + String.valueOf(HoneyShareApplication.locationUpdateFrequency() / 1000 / 60) + " minutes");
            } else {
                // Manual mode: 1 s interval and 1 m minimum distance. The listener removes itself
                // after its first fix when auto-location is off, so this yields one fix.
                lMngr.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        1000,
                        1f,
                        locationListener);
                Log.e("ReceiverService", "GPS manual location update is starting.");
            }
        } else {
            Log.e("ReceiverService", "GPS Provider is not available.  Location updates are disabled.");
        }
    }

    /**
     * Requests a location fix for the refresh listener, which restarts the
     * regular location updates once a location has been received.
     */
    private void doRefreshLocationReceiver() {
        if (lMngr == null) lMngr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // If GPS is disabled, the regular updates stay stopped here until doLocationReceiver runs
        // again.
        lMngr.removeUpdates(locationListener);

        if (lMngr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            lMngr.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1000,
                    1f,
                    refreshLocationListener);
            Log.e("ReceiverService", "GPS refresh location update is starting.");
        } else {
            Log.e("ReceiverService", "GPS Provider is not available.  Refresh location updates are disabled.");
        }
    }

    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(android.location.Location location) {
            Log.e("ReceiverService", "Got location changed... " +
                    location.getProvider() + ": " +
                    String.valueOf(location.getLatitude()) + ", " +
                            String.valueOf(location.getLongitude())
            );

            // An OpenWeatherMap is constructed whenever getInstance() returns null, before the
            // static locationUpdated call receives the fix.
            if (OpenWeatherMap.getInstance() == null)
                new OpenWeatherMap(HoneyShareApplication.getContext(), lMngr);
            OpenWeatherMap.locationUpdated(location);

            // Only manual mode unregisters after a fix; in auto mode the listener keeps receiving
            // updates at the set frequency.
            if (
                    lMngr != null &&
                    locationListener != null &&
                    !HoneyShareApplication.isAutoLocation()) {

                lMngr.removeUpdates(locationListener);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Not needed
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Not needed
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Not needed
        }
    };


    LocationListener refreshLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(android.location.Location location) {
            Log.e("ReceiverService", "Got refresh location changed... " + location.getProvider() + ": " + String.valueOf(location.getLatitude()) + ", " + String.valueOf(location.getLongitude()));

            if (OpenWeatherMap.getInstance() == null) new OpenWeatherMap(HoneyShareApplication.getContext(), lMngr);
            OpenWeatherMap.locationUpdated(location);

            // The refresh listener removes itself, then doLocationReceiver restarts the regular
            // updates in whichever mode is currently set.
            lMngr.removeUpdates(refreshLocationListener);

            doLocationReceiver();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Not needed
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Not needed
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Not needed
        }
    };



    /**
     * Builds and posts the notification that keeps the service in the foreground.
     */
    class LoadNotification {

        private String titleMessage;
        private String textMessage;

        public LoadNotification(String titleMessage, String textMessage) {
            this.titleMessage = titleMessage;
            this.textMessage = textMessage;
        }

        public void notifyMessage() {
            try {
                NotificationCompat.Builder builder = getNotificationBuilder(LauncherActivity.class);
                // A fixed notification ID is used. If an OutOfMemoryError is thrown while
                // building, it is swallowed and startForeground is never called.
                startForeground(8532135, builder.build());
            } catch (OutOfMemoryError e) {

            }
        }

        protected NotificationCompat.Builder getNotificationBuilder(Class clazz) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle(titleMessage);

            Intent foregroundIntent = new Intent(getApplicationContext(), clazz);
            // CLEAR_TOP with SINGLE_TOP reuses an open instance of the target activity rather than
            // stacking a new one.
            foregroundIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);


            // Request code 0 with FLAG_IMMUTABLE: the PendingIntent cannot be changed by whoever
            // receives it.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, foregroundIntent, PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(contentIntent);

            return builder;
        }
    }
}
