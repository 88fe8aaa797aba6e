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
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import android.widget.EditText;

import com.quameria.honeyshare.data.authentication.HSLoginActivity;
import com.quameria.honeyshare.data.sync.HSSyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import honeyshare.server.HoneyShareServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays, under Robolectric, the parts of the system and the outside world that the app expects:
 * the replacement server (stubs/server) that every host the app names is routed to, the
 * manifest's content providers, the permissions a user grants, the main looper and the
 * background work, the screens the app starts one after another, the sync framework, Pushy's
 * push broadcast and the location service. The account flow is played by HostAccountManager.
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
        // a new process: the sync adapter of the last one, which holds its context, is gone
        Field adapter = HSSyncService.class.getDeclaredField("sSyncAdapter");
        adapter.setAccessible(true);
        adapter.set(null, null);
        HostContentResolver.requested.clear();
        return app;
    }

    /**
     * Runs the syncs the app has requested, one after another, as the sync framework would: it
     * binds HSSyncService and starts its adapter, then waits for the adapter to finish.
     * Returns how many ran.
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
            CountDownLatch finished = new CountDownLatch(1);
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);   // the adapter takes calls from the system only
            adapter.startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    finished.countDown();
                }
            }, request.getProvider(), request.getAccount(), request.getBundle());
            ShadowBinder.setCallingUid(Process.myUid());
            settle(() -> finished.getCount() == 0, 30000);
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

    /** Signs in with an email login through the app's login screen, as a user would. */
    public static void signIn(String email, String password) {
        HSLoginActivity login = launch(HSLoginActivity.class);
        login.findViewById(R.id.email_login_btn).performClick();
        ((EditText) login.findViewById(R.id.email_edittext)).setText(email);
        ((EditText) login.findViewById(R.id.email_password_edittext)).setText(password);
        login.findViewById(R.id.email_login).performClick();
        settle(() -> login.isFinishing(), 10000);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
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

    /** The next activity the app asked to start, waiting for it while the looper runs. */
    public static Intent nextStarted(long timeoutMillis) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        settle(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, timeoutMillis);
        return next[0];
    }

    /** Starts the activity that an intent of the app names, as Android would. */
    public static Activity follow(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return launch(type, intent);
    }
}
