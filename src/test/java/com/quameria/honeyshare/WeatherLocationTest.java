/*
 * Runs the launcher and lockscreen under Robolectric, feeds location fixes through Host.location,
 * and checks ReceiverService's GPS request intervals, the weather fetched and saved to
 * Weather.obj, and the position sent on the next adverts sync. GPS requests are read from the
 * shadow LocationManager, and weather calls are counted from the server's request log. A default
 * uncaught-exception handler collects errors from every thread during a test, and the After method
 * fails the test if any were collected. WifiReceiver's flag is checked against connectivity
 * broadcasts.
 */
package com.quameria.honeyshare;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.quameria.honeyshare.data.weather.Weather;
import com.quameria.honeyshare.receivers.LockScreenReceiver;
import com.quameria.honeyshare.receivers.WifiReceiver;
import com.quameria.honeyshare.services.ReceiverService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ReceiverService's location updates, the weather they bring to the lockscreen and the adverts sync, and WifiReceiver. */
@RunWith(RobolectricTestRunner.class)
public class WeatherLocationTest {

    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    private static final long HALF_HOUR = 30 * 60 * 1000;

    private Application app;
    /** What would end the app's process on a device: an exception no thread of the app catches. */
    private final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        // Collects exceptions from background threads that would otherwise pass without failing
        // the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void noCrash() {
        Host.tearDown();
        // The handler is reset before the assert, so a failing assert does not leave it installed
        // for other tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void launcherStartsServiceWithNotificationScreenOffReceiverAndUpdatesAtChosenInterval() {
        // Set before launch so that the service starts with this interval.
        HoneyShareApplication.setLocationUpdateFrequency(HALF_HOUR);   // as the location settings choose it
        Host.launch(LauncherActivity.class);
        ReceiverService service = Host.receiverService();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        boolean screenOff = false;
        // Looks among the registered receivers for a LockScreenReceiver that listens for
        // screen-off.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            screenOff |= receiver.broadcastReceiver instanceof LockScreenReceiver && receiver.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF);
        }
        assertTrue(screenOff);
        assertEquals(HALF_HOUR, LockscreenTest.gpsRequest().getIntervalMillis());

        ReceiverService.DoRefreshLocation();
        // A refresh switches to 1000 ms updates until a fix arrives.
        assertEquals(1000, LockscreenTest.gpsRequest().getIntervalMillis());
        Host.location(3.1412, 101.6865);
        Host.settle(100);
        // After the fix, updates go back to the chosen half-hour interval.
        assertEquals(HALF_HOUR, LockscreenTest.gpsRequest().getIntervalMillis());
        ReceiverService.StopLocationRequest();
        assertTrue(gpsRequests().isEmpty());
        ReceiverService.DoLocationRequest();
        // Restarting requests uses the chosen interval again, not the 1000 ms refresh rate.
        assertEquals(HALF_HOUR, LockscreenTest.gpsRequest().getIntervalMillis());
    }

    @Test
    public void manualLocationTakesOneFix() {
        HoneyShareApplication.setAutoLocation(false);
        Host.launch(LauncherActivity.class);
        Host.receiverService();
        // With auto location off, the service asks for fast updates to get a single fix.
        assertEquals(1000, LockscreenTest.gpsRequest().getIntervalMillis());
        int weatherRequests = weatherRequests();
        Host.location(1.2897, 103.8501);
        Host.settle(() -> weatherRequests() > weatherRequests, 5000);
        // Once the fix has brought a weather request, GPS updates are removed.
        assertTrue(gpsRequests().isEmpty());
    }

    @Test
    public void destroyedServiceStopsLocationUpdates() {
        Host.launch(LauncherActivity.class);
        ReceiverService service = Host.receiverService();
        assertFalse(gpsRequests().isEmpty());
        // onDestroy is called directly; it must remove the GPS request.
        service.onDestroy();
        assertTrue(gpsRequests().isEmpty());
    }

    @Test
    public void locationFixBringsWeatherToLockscreenAndPositionToAdvertsSync() throws Exception {
        Host.firstStart("carol@honeyshare.example", "carolpass1");
        Host.receiverService();
        LockscreenActivity lock = Host.launch(LockscreenActivity.class);
        TextView city = lock.findViewById(R.id.location_txt);
        TextView condition = lock.findViewById(R.id.weather_txt);
        // The city stays invisible until weather for a fix has arrived.
        assertEquals(View.INVISIBLE, city.getVisibility());
        int weatherRequests = weatherRequests();

        Host.location(25.0478, 121.5319);
        // Waits up to 10 s for the city to be shown.
        Host.settle(() -> city.isShown(), 10000);
        assertEquals("Taipei", city.getText().toString());
        assertEquals("clear sky", condition.getText().toString());
        assertTrue(condition.isShown());
        assertTrue(weatherRequests() > weatherRequests);
        // The weather is also saved as a serialized object, with the fix's city and coordinates.
        try (ObjectInputStream saved = new ObjectInputStream(app.openFileInput("Weather.obj"))) {
            Weather weather = (Weather) saved.readObject();
            assertEquals("Taipei", weather.location.getCity());
            assertEquals(25.0478, weather.location.getLatitude(), 0);
        }

        assertTrue(Host.runRequestedSyncs() > 0);
        // The sync sends the fix as "latitude,longitude" with no space, e.g. "25.0478,121.5319".
        assertEquals("25.0478,121.5319", Host.server.state().users.get("HS10000003").gps);
    }

    @Test
    public void weatherAtTheErrorPositionSendsTheFallbackPositionToAdvertsSync() throws Exception {
        Host.firstStart("carol@honeyshare.example", "carolpass1");
        Host.receiverService();
        // A fix at latitude 0, longitude -180.
        Host.location(0, -180);
        // Waits until the weather for that fix has been saved.
        Host.settle(() -> app.getFileStreamPath("Weather.obj").exists(), 10000);

        assertTrue(Host.runRequestedSyncs() > 0);
        // For this fix the sync sends a fixed pair, written with a comma and a space, instead of
        // the fix.
        assertEquals("3.0991824, 101.5912052", Host.server.state().users.get("HS10000003").gps);
    }

    @Test
    public void wifiReceiverFollowsConnectivity() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle(100);
        // A connectivity broadcast with Wi-Fi active sets the flag, and one with mobile data
        // clears it.
        assertTrue(WifiReceiver.gotWifi);

        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle(100);
        assertFalse(WifiReceiver.gotWifi);
    }

    private static NetworkInfo network(int type) {
        // A connected, available network of the given type.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    private List<android.location.LocationRequest> gpsRequests() {
        // Only requests for the GPS provider count.
        return shadowOf(app.getSystemService(android.location.LocationManager.class))
                .getLocationRequests(android.location.LocationManager.GPS_PROVIDER);
    }

    private static int weatherRequests() {
        synchronized (Host.server.state()) {
            // Counts request lines that exactly match a weather call.
            return Collections.frequency(Host.server.state().requests, "GET api.openweathermap.org /data/2.5/weather");
        }
    }
}
