package com.quameria.honeyshare;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncRequest;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import android.widget.EditText;

import com.quameria.honeyshare.adverts.AdsContainerFragment;
import com.quameria.honeyshare.data.authentication.HSLoginActivity;
import com.quameria.honeyshare.data.sync.HSSyncService;
import com.quameria.honeyshare.data.types.Downlines;
import com.quameria.honeyshare.data.types.SOS;
import com.quameria.honeyshare.data.weather.OpenWeatherMap;
import com.quameria.honeyshare.receivers.WifiReceiver;
import com.quameria.honeyshare.services.ReceiverService;
import com.quameria.honeyshare.setup.WelcomeActivity;
import com.tencent.tauth.Tencent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import honeyshare.server.HoneyShareServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays, under Robolectric, the parts of the system and the outside world that the app expects:
 * the replacement server (stubs/server) that every host the app names is routed to, the
 * manifest's content providers, the permissions a user grants, the main looper and the
 * background work, the screens the app starts one after another, the services it starts, the
 * sync framework, Pushy's push broadcast and the location service, and a new process for each
 * test. The account flow is played by HostAccountManager, syncs are recorded by
 * HostContentResolver, and HostWallpaperManager and HostSmsManager give the wallpaper and SMS.
 */
public final class Host {

    /** The replacement server, started once (per Robolectric sandbox); its state lives while the tests run. */
    public static HoneyShareServer server;
    private static URL base;

    private Host() {
    }

    /**
     * Starts the server and sends every http and https request of the app to it. The JVM takes one
     * handler factory; it reads the port of the server of the sandbox (class loader) whose test
     * runs now, so a second Robolectric sandbox, with a server of its own, is routed too.
     */
    private static synchronized void startServer() throws IOException {
        if (server == null) {
            server = new HoneyShareServer();
            server.start();
        }
        System.setProperty("honeyshare.server.port", String.valueOf(server.port()));
        if (base != null) {
            return;
        }
        // Made before the factory is set, so it and the URLs built on it keep the JDK's handler.
        base = new URL("http://127.0.0.1/");
        try {
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") || protocol.equals("https") ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    int port = Integer.parseInt(System.getProperty("honeyshare.server.port"));
                    URLConnection connection = new URL(base, "//127.0.0.1:" + port + url.getFile()).openConnection();
                    connection.setRequestProperty("X-Original-Host", url.getHost());
                    return url.getHost().endsWith("pushy.me") ? new HostHttpsConnection(url, (HttpURLConnection) connection) : connection;
                }
            } : null);
        } catch (Error alreadySet) {
            // set by an earlier sandbox; it follows the port above
        }
    }

    /** Sets up the host for a fresh install: server routed, providers created, permissions granted. */
    public static Application setUp() throws Exception {
        startServer();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
        for (ProviderInfo provider : info.providers) {
            createProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider);
        }
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // held by the system's account service, which HostAccountManager plays
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        newProcess();
        return app;
    }

    /**
     * Runs the syncs the app has requested, one after another, as the sync framework would: it
     * binds HSSyncService and starts its adapter, then waits for the adapter to finish. A sync
     * that the adapter turns away because its last one is still ending is started again, as the
     * framework reschedules it. Returns how many ran.
     */
    public static int runRequestedSyncs() throws Exception {
        List<SyncRequest> requests;
        synchronized (HostContentResolver.requested) {
            requests = new ArrayList<>(HostContentResolver.requested);
            HostContentResolver.requested.clear();
        }
        for (SyncRequest request : requests) {
            ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(HSSyncService.class).create().get()
                    .onBind(new Intent("android.content.SyncAdapter")));
            boolean[] alreadyInProgress = {true};
            while (alreadyInProgress[0]) {
                CountDownLatch finished = new CountDownLatch(1);
                ShadowBinder.setCallingUid(Process.SYSTEM_UID);   // the adapter takes calls from the system only
                adapter.startSync(new ISyncContext.Stub() {
                    @Override
                    public void sendHeartbeat() {
                    }

                    @Override
                    public void onFinished(SyncResult result) {
                        alreadyInProgress[0] = result.syncAlreadyInProgress;
                        finished.countDown();
                    }
                }, request.getProvider(), request.getAccount(), request.getBundle());
                ShadowBinder.setCallingUid(Process.myUid());
                settle(() -> finished.getCount() == 0, 30000);
            }
        }
        return requests.size();
    }

    /** Delivers a push as Pushy does: the pushy.me broadcast with the payload as extras. */
    public static void push(Bundle payload) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("pushy.me").setPackage(app.getPackageName()).putExtras(payload));
        settle(500);
    }

    /** Gives a GPS fix, as the location service would. */
    public static void location(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }

    private static <T extends ContentProvider> void createProvider(Class<T> type, ProviderInfo provider) {
        Robolectric.buildContentProvider(type).create(provider);
    }

    /**
     * The test's process ends with it, while its application still stands (from each test's
     * {@code @After}): its background requests finish and their answers run on its own screens,
     * and what they showed or started is cleared, so that none of it reaches the next test.
     */
    public static void tearDown() {
        // Some work never ends here (Facebook's install report waits for Google's ad service), so
        // the work has ended when no task has finished for a while and none runs the app's code.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        long finished;
        do {
            finished = pool.getCompletedTaskCount();
            pause(300);
        } while ((finished != pool.getCompletedTaskCount() || !pool.getQueue().isEmpty() || requestInFlight())
                && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.reset();
        ShadowToast.reset();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        started.clear();
    }

    /** Whether a thread of AsyncTask's pool is running the app's code, as its requests do. */
    private static boolean requestInFlight() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getName().startsWith("AsyncTask #") && Arrays.stream(thread.getValue())
                    .anyMatch(frame -> frame.getClassName().startsWith("com.quameria.honeyshare."))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each test starts a new process of the app: the statics the last test left behind are gone
     * (the sync adapter holding its context, the location service, the weather, the lockscreen's
     * view, the pager's auto-scroll), and so are the requests the host recorded.
     */
    private static void newProcess() throws Exception {
        set(HSSyncService.class, "sSyncAdapter", null);
        set(ReceiverService.class, "instance", null);
        set(OpenWeatherMap.class, "instance", null);
        set(OpenWeatherMap.class, "owmWeather", null);
        set(OpenWeatherMap.class, "updatedLocation", null);
        set(LockscreenFragment.class, "view", null);
        set(LockscreenFragment.class, "w", null);
        WifiReceiver.gotWifi = false;
        set(AdsContainerFragment.class, "timerLong", null);
        set(AdsContainerFragment.class, "autoScroll", true);
        AdsContainerFragment.scrollPaused = false;
        set(Tencent.class, "instance", null);
        HostContentResolver.requested.clear();
        HostSmsManager.SENT.clear();
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Signed in and started once, as after a first sign-in: the launcher routes to the welcome
     * screen, and the user's profile, SOS contacts and downlines are saved.
     */
    public static void firstStart(String email, String password) {
        Application app = RuntimeEnvironment.getApplication();
        signIn(email, password);
        launch(LauncherActivity.class);
        assertEquals(WelcomeActivity.class.getName(), nextStarted(15000).getComponent().getClassName());
        settle(() -> SOS.load(app) != null && Downlines.load(app) != null, 10000);
    }

    /**
     * A returning user: started once, the setup done (its last page clears the first-time flag),
     * then launched again. Returns what the launcher starts: the dashboard.
     */
    public static Intent returningUser(String email, String password) {
        firstStart(email, password);
        HoneyShareApplication.setIsFirstTime(false);
        launch(LauncherActivity.class);
        return nextStarted(15000);
    }

    /** Runs the ReceiverService that the app asked to start, as the system would. */
    public static ReceiverService receiverService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
            assertNotNull("ReceiverService was not started", start);
        } while (start.getComponent() == null || !start.getComponent().getClassName().equals(ReceiverService.class.getName()));
        return Robolectric.buildService(ReceiverService.class, start).create().startCommand(0, 1).get();
    }

    /** Signs in with an email login through the app's login screen, as a user would. */
    public static void signIn(String email, String password) {
        HSLoginActivity login = launch(HSLoginActivity.class);
        login.findViewById(R.id.email_login_btn).performClick();
        ((EditText) login.findViewById(R.id.email_edittext)).setText(email);
        ((EditText) login.findViewById(R.id.email_password_edittext)).setText(password);
        login.findViewById(R.id.email_login).performClick();
        settle(() -> login.isFinishing(), 10000);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        started.clear();
    }

    /** Runs the main looper and lets background work finish until the condition holds. */
    public static void settle(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return;
            }
            pause(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("the app did not get there in " + timeoutMillis + " ms");
    }

    /** Runs the main looper for a while, letting background work finish. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pause(20);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts an activity as the launcher or another app would. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Started activities taken from Robolectric, which keeps them newest first, and not yet returned. */
    private static final Deque<Intent> started = new ArrayDeque<>();

    /** The next activity the app asked to start, in the order asked, waiting for one while the looper runs. */
    public static Intent nextStarted(long timeoutMillis) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        settle(() -> {
            Deque<Intent> newest = new ArrayDeque<>();
            for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) {
                newest.push(intent);
            }
            started.addAll(newest);
            return !started.isEmpty();
        }, timeoutMillis);
        return started.poll();
    }

    /** Starts the activity that an intent of the app names, as Android would. */
    public static Activity follow(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return launch(type, intent);
    }
}
