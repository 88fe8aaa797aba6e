/*
 * Drives the app's sync adapter against a server whose State object the tests read and change
 * directly. Each test signs a user in, runs the syncs that were requested, and reads the results
 * back through the content provider and the app's files directory. Tests that change adverts,
 * banners or categories put the old values back in a finally block, so later tests start from the
 * same seeded data. periodicSyncDue gets a run past the adapter's twelve-hour gate by setting its
 * private static lastSync through reflection. Banner rows are waited for with Host.settle because
 * they may land after the sync call returns.
 */
package com.quameria.honeyshare;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncRequest;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.quameria.honeyshare.adverts.AdvertInfo;
import com.quameria.honeyshare.data.authentication.HSAuthService;
import com.quameria.honeyshare.data.authentication.HSLoginActivity;
import com.quameria.honeyshare.data.content.HSDataContract;
import com.quameria.honeyshare.data.sync.HSSyncAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import honeyshare.server.State;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sync adapter against the server: adverts as a diff, their images, banners, and when a run may sync. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Action of the broadcast the adapter sends after a sync that changed something;
     * syncCompleteSent looks for it.
     */
    private static final String SYNC_COMPLETE = "com.quameria.honeyshare.SyncComplete";
    private Application app;
    /**
     * Server data that the tests change to make adverts new, changed or dropped between two syncs.
     */
    private State server;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        server = Host.server.state();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void firstSyncStoresTheUsersAdvertsWithTheirImagesAndTheBanners() throws Exception {
        // Sign-in queues a requested sync, which the next line runs.
        Host.returningUser("alice@honeyshare.example", "alicepass1");
        Host.runRequestedSyncs();

        // Alice's active categories hold adverts 1-3; advert 4 is in another, advert 5 is a draft
        Map<Integer, String[]> ads = adverts();
        // The TreeMap keeps keys sorted, so comparing as a list checks both the exact set of
        // advert ids and that nothing extra is stored.
        assertEquals(Arrays.asList(1, 2, 3), new ArrayList<>(ads.keySet()));
        // Stored file names take the form img_<id>-advert and img_<id>-logo plus the image's
        // extension, e.g. img_3-advert.jpg for advert 3.
        assertEquals("img_3-advert.jpg", ads.get(3)[0]);
        assertEquals("img_3-logo.png", ads.get(3)[1]);
        assertEquals(server.adverts.get(3).backgroundImage, ads.get(3)[2]);
        assertEquals(server.adverts.get(3).reportLink, AdvertInfo.getAdvert(3).reportLink);
        for (int id : ads.keySet()) {
            // Every stored advert must have both of its images downloaded and non-empty.
            assertTrue(file(ads.get(id)[0]).length() > 0 && file(ads.get(id)[1]).length() > 0);
        }
        assertTrue(syncCompleteSent());

        // Waits up to 10 s for the two banner rows before comparing them in the server's order.
        Host.settle(() -> banners().size() == 2, 10000);
        assertEquals(server.banners, banners());
        assertTrue(file("hs_banner_1.png").length() > 0 && file("hs_banner_2.png").length() > 0);
    }

    @Test
    public void laterSyncAddsNewUpdatesChangedAndRemovesDroppedAdvertsAndBanners() throws Exception {
        Host.returningUser("alice@honeyshare.example", "alicepass1");
        Host.runRequestedSyncs();
        Host.settle(() -> banners().size() == 2, 10000);
        // Clears broadcasts from the first sync so that the check at the end sees only the second
        // run's.
        shadowOf(app).clearBroadcastIntents();

        // The signed-in user's server record, whose active categories decide which adverts the
        // sync returns.
        State.User alice = server.users.get("HS10000001");
        // The original values are kept here so the finally block can restore them.
        State.Advert changed = server.adverts.get(2), dropped = server.adverts.get(3);
        String slogan = changed.slogan, published = changed.publishedDate, banner = server.banners.get(1);
        try {
            alice.activeCategories.add("ENTERTAINMENT");             // advert 4 becomes new
            changed.slogan = "Gadgets at half price";
            changed.publishedDate = "2019-02-02 10:00:00";
            dropped.state = "draft";
            server.banners.remove(banner);
            // A plain scheduled run right after the first sync would be skipped by the twelve-hour
            // gate, so the last sync is pushed back first.
            periodicSyncDue();
            Host.runRequestedSyncs();

            Map<Integer, String[]> ads = adverts();
            assertEquals(Arrays.asList(1, 2, 4), new ArrayList<>(ads.keySet()));
            assertEquals("Gadgets at half price", ads.get(2)[3]);
            assertEquals("2019-02-02 10:00:00", ads.get(2)[4]);
            assertTrue(file("img_4-advert.png").length() > 0 && file("img_4-logo.png").length() > 0);
            // Advert 3 became a draft, so both of its image files must be deleted along with its
            // row.
            assertFalse(file("img_3-advert.jpg").exists() || file("img_3-logo.png").exists());
            assertTrue(syncCompleteSent());
            // One banner was removed on the server, so the table must shrink to one row.
            Host.settle(() -> banners().size() == 1, 10000);
            assertEquals(server.banners, banners());
        } finally {
            alice.activeCategories.remove("ENTERTAINMENT");
            changed.slogan = slogan;
            changed.publishedDate = published;
            dropped.state = "published";
            server.banners.add(banner);
        }
    }

    @Test
    public void advertWhoseImageFailsIsSkippedAndFetchedOnTheNextSync() throws Exception {
        State.Advert broken = server.adverts.get(2);
        String image = broken.backgroundImage;
        try {
            broken.backgroundImage = "https://img.honeyshare.example/HoneyShare/img/gone/ad2_back.png";   // 404
            Host.returningUser("alice@honeyshare.example", "alicepass1");
            Host.runRequestedSyncs();
            // Advert 2 fails on its image, so only adverts 1 and 3 are stored and no part of
            // advert 2 remains.
            assertEquals(Arrays.asList(1, 3), new ArrayList<>(adverts().keySet()));
            assertFalse(file("img_2-advert.png").exists() || file("img_2-logo.png").exists());
        } finally {
            // Restored before the next sync so that advert 2's image can now be fetched.
            broken.backgroundImage = image;
        }
        periodicSyncDue();
        Host.runRequestedSyncs();
        assertEquals(Arrays.asList(1, 2, 3), new ArrayList<>(adverts().keySet()));
        assertTrue(file("img_2-advert.png").length() > 0 && file("img_2-logo.png").length() > 0);
    }

    @Test
    public void scheduledRunsWaitTwelveHoursAndForWifiWhenWifiOnlyIsSet() throws Exception {
        Host.returningUser("alice@honeyshare.example", "alicepass1");
        Host.runRequestedSyncs();
        // Baseline number of sync calls to the server, taken after the first sync.
        int syncs = count("/HoneyShare/synchronizeAds");

        scheduledSync();                                          // the last sync was just now
        // The requested run still happens (one run), but it makes no call to the server because
        // the last sync was too recent.
        assertEquals(1, Host.runRequestedSyncs());
        assertEquals(syncs, count("/HoneyShare/synchronizeAds"));

        HoneyShareApplication.setDataUsage(true);                 // Wi-Fi only, on mobile data
        periodicSyncDue();
        Host.runRequestedSyncs();
        // With Wi-Fi only set and no Wi-Fi active, a run that is otherwise due still skips the
        // server.
        assertEquals(syncs, count("/HoneyShare/synchronizeAds"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        // Makes Wi-Fi both the known Wi-Fi network and the active one, so the Wi-Fi-only setting
        // is met.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(app).clearBroadcastIntents();
        periodicSyncDue();
        Host.runRequestedSyncs();
        // Exactly one more sync call: the gate and the Wi-Fi rule both pass.
        assertEquals(syncs + 1, count("/HoneyShare/synchronizeAds"));
        assertFalse(syncCompleteSent());                          // nothing changed
    }

    @Test
    public void syncLogsNoAuthToken() throws Exception {
        Host.returningUser("alice@honeyshare.example", "alicepass1");
        Host.runRequestedSyncs();
        assertTrue(count("/HoneyShare/synchronizeAds") > 0);
        // For each line the adapter logged, no token that the server maps to this user's id may
        // appear in it.
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag(HSSyncAdapter.TAG)) {
            for (Map.Entry<String, String> token : server.tokens.entrySet()) {
                assertFalse(token.getValue().equals("HS10000001") && line.msg.contains(token.getKey()));
            }
        }
    }

    @Test
    public void databaseOfVersionFourGetsTodaysAdvertsTable() throws Exception {
        // Builds an older honeyshare.db at version 4, whose adverts table lacks the columns the
        // sync now writes.
        SQLiteDatabase old = app.openOrCreateDatabase("honeyshare.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE adverts (_id INTEGER PRIMARY KEY AUTOINCREMENT, advert_id INTEGER NOT NULL UNIQUE, name TEXT)");
        old.execSQL("CREATE TABLE social (_id INTEGER PRIMARY KEY AUTOINCREMENT, advert_id INTEGER NOT NULL)");
        old.setVersion(4);
        old.close();
        // opened (and upgraded) before the sign-in, as by the update's first start
        app.getContentResolver().query(HSDataContract.Adverts.CONTENT_URI, new String[]{"_id"}, null, null, null).close();

        Host.returningUser("alice@honeyshare.example", "alicepass1");
        Host.runRequestedSyncs();
        // After the upgrade the sync stores adverts as on a fresh database.
        assertEquals(Arrays.asList(1, 2, 3), new ArrayList<>(adverts().keySet()));
    }

    /** The sync framework runs the adapter on its schedule: no manual refresh asked for it. */
    static void scheduledSync() {
        Account account = HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE);
        // syncOnce makes a one-time request for the app's account and authority, not a periodic
        // one.
        ContentResolver.requestSync(new SyncRequest.Builder().syncOnce().setSyncAdapter(account, HSDataContract.AUTHORITY)
                .setExtras(new Bundle()).build());
    }

    /** Twelve hours and more have passed since the last sync, and the scheduled run comes. */
    static void periodicSyncDue() throws Exception {
        Field lastSync = HSSyncAdapter.class.getDeclaredField("lastSync");
        lastSync.setAccessible(true);
        // 13 * 3600 * 1000 = 46,800,000 ms, an hour past the twelve-hour mark of 43,200,000 ms.
        lastSync.set(null, System.currentTimeMillis() - 13 * 3600 * 1000L);
        scheduledSync();
    }

    static int count(String path) {
        synchronized (Host.server.state()) {
            // Matches request lines ending in a space and the path, e.g. "GET
            // api.openweathermap.org /data/2.5/weather" for "/data/2.5/weather"; the count is
            // taken while holding the state's lock.
            return (int) Host.server.state().requests.stream().filter(r -> r.endsWith(" " + path)).count();
        }
    }

    /** advert_id -> background file, logo file, background URL, slogan, published date. */
    private Map<Integer, String[]> adverts() {
        // Sorted by advert_id; the array order follows the doc comment above.
        Map<Integer, String[]> ads = new TreeMap<>();
        try (Cursor c = app.getContentResolver().query(HSDataContract.Adverts.CONTENT_URI, HSDataContract.Adverts.PROJECTION_ALL,
                null, null, null)) {
            while (c.moveToNext()) {
                ads.put(c.getInt(c.getColumnIndex("advert_id")), new String[]{c.getString(c.getColumnIndex("background_image")),
                        c.getString(c.getColumnIndex("company_logo_url")), c.getString(c.getColumnIndex("background_image_url")),
                        c.getString(c.getColumnIndex("slogan")), c.getString(c.getColumnIndex("published_date"))});
            }
        }
        return ads;
    }

    private List<String> banners() {
        // Keeps the cursor's row order, because the tests compare this list with the server's
        // banner list in order.
        List<String> urls = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(HSDataContract.Banners.CONTENT_URI, HSDataContract.Banners.PROJECTION_ALL,
                null, null, null)) {
            while (c.moveToNext()) {
                urls.add(c.getString(c.getColumnIndex("url")));
            }
        }
        return urls;
    }

    private boolean syncCompleteSent() {
        // True if any broadcast since the last clear carried the sync-complete action.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> SYNC_COMPLETE.equals(i.getAction()));
    }

    private File file(String name) {
        // Downloaded advert and banner images are looked up in the app's files directory.
        return new File(app.getFilesDir(), name);
    }
}
