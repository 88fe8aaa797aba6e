/*
 * Tests for push registration and for push payloads, each a Bundle keyed by action that Host.push
 * hands to PushReceiver. The tests then check the saved Wallet or UserProfile, the dashboard's
 * views, the data-changed broadcast and the notifications recorded by Robolectric's
 * NotificationManager shadow. The wallet and profile helpers build complete payloads that tests
 * trim to check refusal; only demands exactly one posted notification and text reads its
 * EXTRA_TEXT. Before a second push, tests cancel all notifications so only sees just the new one.
 */
package com.quameria.honeyshare;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.widget.TextView;

import com.quameria.honeyshare.data.types.UserProfile;
import com.quameria.honeyshare.data.types.Wallet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

import me.pushy.sdk.Pushy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration with Pushy and push-host, and the push messages PushReceiver gets. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;
    /**
     * The app's NotificationManager, whose shadow records every notification posted.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        notifications = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void dashboardRegistersWithPushyAndReportsTokenToPushHost() throws Exception {
        // Removes Alice's registration first, so the wait below can pass only on a fresh report.
        Host.server.state().pushRegistrations.remove("alice@honeyshare.example");
        Host.follow(Host.returningUser("alice@honeyshare.example", "alicepass1"));
        Host.settle(() -> Host.server.state().pushRegistrations.containsKey("alice@honeyshare.example"), 10000);

        String token = Host.server.state().pushRegistrations.get("alice@honeyshare.example");
        // The token reported to push-host must be Pushy's device token, and the server's Pushy
        // side must know that device.
        assertEquals(Pushy.getDeviceCredentials(app).token, token);
        assertTrue(Host.server.state().pushyDevices.containsKey(token));
    }

    @Test
    public void walletUpdateSavesWalletRedrawsDashboardAndNotifies() throws Exception {
        DashboardActivity dashboard = (DashboardActivity) Host.follow(Host.returningUser("alice@honeyshare.example", "alicepass1"));
        Host.push(wallet("88.80", "myr", "77", "66"));

        Wallet wallet = Wallet.load(app);
        assertEquals("88.80", wallet.cashWallet);
        assertEquals("myr", wallet.currency);
        assertEquals("77", wallet.pointWallet);
        assertEquals("66", wallet.taskWallet);
        assertEquals("88.80", ((TextView) dashboard.findViewById(R.id.wallet_value)).getText().toString());
        assertEquals("77", ((TextView) dashboard.findViewById(R.id.merchant_point_value)).getText().toString());
        assertEquals("66", ((TextView) dashboard.findViewById(R.id.sharepoint_value)).getText().toString());
        // Wallet updates are posted under notification id 10, profile updates under id 20.
        assertEquals("Your wallet has been update", text(shadowOf(notifications).getNotification(10)));
    }

    @Test
    public void profileUpdateSavesFieldsAndDownloadedPhotoThenNotifies() throws Exception {
        Host.firstStart("carol@honeyshare.example", "carolpass1");
        // A one-element array, so the anonymous receiver can count broadcasts through an
        // effectively final local.
        int[] changed = new int[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changed[0]++;
            }
        }, new IntentFilter(DashboardActivity.HS_DATA_CHANGED));

        Bundle push = profile("Carol Wong Mei", "F", "1985-12-01", "SA50");
        // The profile push names a photo URL; the app downloads the image and saves it as base64
        // in the profile.
        push.putString("photo", "https://api.honeyshare.example/HoneyShare/img/carol_2.png");
        Host.push(push);
        // Waits for both the data-changed broadcast and the profile notification, since the photo
        // download makes them asynchronous.
        Host.settle(() -> changed[0] > 0 && shadowOf(notifications).getNotification(20) != null, 10000);

        UserProfile profile = UserProfile.load(app);
        assertEquals("Carol Wong Mei", profile.fullname);
        assertEquals("F", profile.gender);
        assertEquals("1985-12-01", profile.dateOfBirth);
        assertEquals("SA50", profile.userType);
        byte[] png = Base64.decode(profile.photo, Base64.DEFAULT);
        Bitmap photo = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The 320 by 180 size proves the downloaded image was saved rather than the old photo.
        assertEquals(320, photo.getWidth());
        assertEquals(180, photo.getHeight());
        // Exactly one data-changed broadcast for one profile push.
        assertEquals(1, changed[0]);
        assertEquals("Your Profile has been update", text(shadowOf(notifications).getNotification(20)));
    }

    @Test
    public void payloadMissingRequiredFieldChangesNothing() throws Exception {
        Host.firstStart("carol@honeyshare.example", "carolpass1");
        Wallet wallet = Wallet.load(app);
        UserProfile profile = UserProfile.load(app);

        Bundle partialWallet = wallet("88.80", "myr", "77", "66");
        // Each payload lacks one required field, taskWallet for the wallet and userType for the
        // profile.
        partialWallet.remove("taskWallet");
        Host.push(partialWallet);
        Bundle partialProfile = profile("Carol Wong Mei", "F", "1985-12-01", "SA50");
        partialProfile.remove("userType");
        Host.push(partialProfile);

        assertEquals(wallet.cashWallet, Wallet.load(app).cashWallet);
        assertEquals(wallet.pointWallet, Wallet.load(app).pointWallet);
        assertEquals(profile.fullname, UserProfile.load(app).fullname);
        assertEquals(profile.gender, UserProfile.load(app).gender);
        // Neither refused payload posts a notification.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void infoOpensAppFromNotificationOrLinkInBrowser() throws Exception {
        Bundle info = new Bundle();
        info.putString("action", "info");
        info.putString("description", "New adverts near you");
        info.putString("destination", "application");
        Host.push(info);
        Notification toApp = only();
        assertEquals("New adverts near you", text(toApp));
        // Sending the notification's PendingIntent starts the launcher for the application
        // destination.
        toApp.contentIntent.send();
        assertEquals(LauncherActivity.class.getName(), Host.nextStarted(1000).getComponent().getClassName());

        notifications.cancelAll();
        info.putString("destination", "browser");
        info.putString("link", "https://www.app-host.example/HoneyShare/m/news");
        Host.push(info);
        Notification toBrowser = only();
        assertEquals("New adverts near you", text(toBrowser));
        toBrowser.contentIntent.send();
        // The browser destination opens the link with ACTION_VIEW.
        Intent browser = Host.nextStarted(1000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.app-host.example/HoneyShare/m/news", browser.getDataString());
    }

    @Test
    public void infoWithoutDestinationShowsNothingAndBrowserInfoWithoutLinkStillNotifies() {
        Bundle info = new Bundle();
        info.putString("action", "info");
        info.putString("description", "New adverts near you");
        // Info without a destination posts nothing.
        Host.push(info);
        assertEquals(0, shadowOf(notifications).size());

        info.putString("destination", "browser");
        // Destination browser with no link key, since this bundle never had one, still posts the
        // notification.
        Host.push(info);
        assertEquals("New adverts near you", text(only()));
    }

    @Test
    public void barDisablesAppAndUnbarEnablesIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // the device's shared storage
        Host.firstStart("alice@honeyshare.example", "alicepass1");
        Bundle bar = new Bundle();
        bar.putString("action", "bar");
        Host.push(bar);
        assertEquals("HoneyShare has been disabled", text(only()));
        // After bar, a launched dashboard finishes at once; after unbar it stays open.
        assertTrue(Host.launch(DashboardActivity.class).isFinishing());

        notifications.cancelAll();
        bar.putString("action", "unbar");
        Host.push(bar);
        assertEquals("HoneyShare has been enabled", text(only()));
        assertFalse(Host.launch(DashboardActivity.class).isFinishing());
    }

    /**
     * The share-point value goes under taskWallet, which the dashboard shows in sharepoint_value.
     */
    private static Bundle wallet(String cash, String currency, String points, String sharePoints) {
        Bundle push = new Bundle();
        push.putString("action", "walletUpdate");
        push.putString("cashWallet", cash);
        push.putString("currency", currency);
        push.putString("pointWallet", points);
        push.putString("taskWallet", sharePoints);
        return push;
    }

    private static Bundle profile(String fullname, String gender, String dateOfBirth, String userType) {
        Bundle push = new Bundle();
        push.putString("action", "profileUpdate");
        push.putString("fullname", fullname);
        push.putString("gender", gender);
        push.putString("dateOfBirth", dateOfBirth);
        push.putString("userType", userType);
        return push;
    }

    /**
     * Fails the test unless exactly one notification is posted, then returns it.
     */
    private Notification only() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static String text(Notification notification) {
        assertNotNull(notification);
        // Throws if the notification has no EXTRA_TEXT.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
