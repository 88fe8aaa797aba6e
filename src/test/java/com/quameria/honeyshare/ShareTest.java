/*
 * Drives an advert's share flow end to end against the in-process server state. The page's share
 * button opens SharePlatformActivity, whose dialog offers four platform buttons; a tap records the
 * share on the phone and then hands off to a platform or shows SharePointActivity with the
 * credited points. Each test checks three places: the intents started, the phone's Social table
 * through shares(), and the server's wallet, quotes and credits. setUp gives the server a fresh
 * day and syncs before building the pager, and tearDown undoes the day, this user's quotes and the
 * wallet under the server lock.
 */
package com.quameria.honeyshare;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.quameria.honeyshare.adverts.AdsFragment;
import com.quameria.honeyshare.adverts.AdvertsActivity;
import com.quameria.honeyshare.data.content.HSDataContract;
import com.quameria.honeyshare.sharing.RenRenShareActivity;
import com.quameria.honeyshare.sharing.SharePlatformActivity;
import com.quameria.honeyshare.sharing.SharePointActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import honeyshare.server.State;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing an advert for points from its page: the platforms, the quote, the stand-ins, the credit and the daily limit. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Share links are this prefix followed by the advert id, so advert 1's link is LINK + 1.
     */
    private static final String LINK = "https://www.app-host.example/HoneyShare/m/mobileAdsInfoLiveView/";
    private Application app;
    private State server;
    private State.User alice;
    /**
     * The user's task wallet before any share in the test; tearDown restores it, and the points
     * checks count from it, e.g. wallet + 8 after one Weibo share.
     */
    private int wallet;
    /**
     * Kept so tearDown can pause, stop and destroy the pager after Host.tearDown.
     */
    private ActivityController<AdvertsActivity> pager;
    /**
     * Controller of the latest SharePlatformActivity; each platforms() call replaces it, so
     * isFinishing checks refer to the screen opened last.
     */
    private ActivityController<SharePlatformActivity> share;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        server = Host.server.state();
        alice = server.users.get("HS10000001");
        wallet = alice.taskWallet;
        // A random day name gives each test an empty set of shares and credits for today, so the
        // daily limit and disabled platforms from one test do not carry into the next.
        server.day = "share-test-" + UUID.randomUUID();            // a day of its own on the server
        Host.returningUser("alice@honeyshare.example", "alicepass1");
        // Runs the syncs that sign-in asked for before the pager is built.
        Host.runRequestedSyncs();
        pager = Robolectric.buildActivity(AdvertsActivity.class, new Intent(app, AdvertsActivity.class)).setup();
    }

    @After
    public void tearDown() {
        Host.tearDown();
        pager.pause().stop().destroy();
        // Resets under the server's lock, as the other direct server changes here do. Quote keys
        // begin with the user code and "|", so removeIf drops only this user's quotes.
        synchronized (server) {
            server.day = null;
            server.quotes.keySet().removeIf(k -> k.startsWith(alice.userCode + "|"));
            alice.taskWallet = wallet;
        }
    }

    @Test
    public void weiboShareEarnsTheQuotedPointsOnceAndThePlatformIsThenOff() throws Exception {
        AdsFragment page = AdvertPagerTest.page(pager.get(), 1);
        // Waits up to 10 s for page 1's coin text to be visible before its share button is used.
        Host.settle(() -> coin(page) == View.VISIBLE, 10000);
        Intent intent = shareFromPage(1);
        assertEquals(server.adverts.get(1).name, intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(LINK + 1, intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, intent.getIntExtra("adsId", 0));
        assertEquals(1, intent.getIntExtra("ShareForPoint", 0));
        // The four codes follow the button order used by enabled(): 1 Facebook, 2 Weibo, 3 QQ, 4
        // Renren. The recorded shares "1:1", "1:2" and "1:4" from the matching buttons bear this
        // out.
        assertArrayEquals(new String[]{"1", "2", "3", "4"}, intent.getStringArrayExtra("SharePlatform"));
        assertTrue(intent.getByteArrayExtra("weiboImg").length > 0);
        Dialog platforms = platforms(intent);
        assertEquals("[true, true, true, true]", enabled(platforms));
        // Counts wallet requests before the share, so the settle below can tell that a new
        // getWalletInfo request followed the credit.
        int wallets = SyncTest.count("/HoneyShare/getWalletInfo");

        // earn returns the text on the points screen. Advert 1 on Weibo shows 8, and the server
        // wallet grows by the same 8 with one credit for today.
        assertEquals("8", earn(platforms, R.id.weibo_btn));
        // "1:2" is advert 1 shared on platform 2, Weibo.
        assertEquals(Arrays.asList("1:2"), shares());
        assertEquals(wallet + 8, alice.taskWallet);
        assertEquals(1, server.credits(alice.userCode));
        Host.settle(() -> SyncTest.count("/HoneyShare/getWalletInfo") > wallets, 10000);

        // Reopening the platforms screen for the same advert leaves only the Weibo button
        // disabled.
        platforms = platforms(shareFromPage(1));
        assertEquals("[true, false, true, true]", enabled(platforms));   // Facebook, Weibo, QQ, Renren
    }

    @Test
    public void sharesEarnUntilTheDailyLimitOfFive() throws Exception {
        // Five shares over three adverts show 6, 8, 10, 15 and 9 points. These add up to 48, the
        // wallet gain checked below.
        assertEquals("6", earn(platforms(shareFromPage(1)), R.id.qq_btn));
        assertEquals("8", earn(platforms(shareFromPage(1)), R.id.weibo_btn));
        assertEquals("10", earn(platforms(shareFromPage(2)), R.id.qq_btn));
        assertEquals("15", earn(platforms(shareFromPage(2)), R.id.weibo_btn));
        assertEquals("9", earn(platforms(shareFromPage(3)), R.id.qq_btn));
        // shares() sorts by advert then platform, so this list is in that order whatever order the
        // shares were made in.
        assertEquals(Arrays.asList("1:2", "1:3", "2:2", "2:3", "3:3"), shares());
        assertEquals(wallet + 48, alice.taskWallet);

        AdsFragment page = AdvertPagerTest.page(pager.get(), 1);     // Facebook and Renren are left, but not today
        Host.settle(500);
        // Counts share-data requests so the settle waits for the one this tap makes.
        int asked = SyncTest.count("/HoneyShare/getAdsShareData");
        page.getView().findViewById(R.id.advert_share_btn).performClick();
        Host.settle(() -> SyncTest.count("/HoneyShare/getAdsShareData") > asked, 10000);
        Host.settle(2000);                                            // the reply comes back to the page
        // After five credits today, the reply opens no platforms screen, hides page 1's coin and
        // leaves the server at five credits.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.GONE, coin(page));
        assertEquals(5, server.credits(alice.userCode));
    }

    @Test
    public void refusedQuoteClosesWithNothingSharedOrCredited() throws Exception {
        synchronized (server) {
            server.sharedToday(alice.userCode).add("1:2");            // shared to Weibo from another phone today
        }
        // The phone has not synced the share added above, so its Weibo button is still enabled and
        // only the server can refuse it.
        Dialog platforms = platforms(shareFromPage(1));
        assertTrue(platforms.findViewById(R.id.weibo_btn).isEnabled());
        // Counts successfulShare requests so the check below shows that none was sent.
        int successes = SyncTest.count("/HoneyShare/successfulShare");

        platforms.findViewById(R.id.weibo_btn).performClick();
        Host.settle(() -> share.get().isFinishing(), 10000);
        assertNull(shadowOf(app).getNextStartedActivity());           // neither the Weibo share nor the points
        assertEquals(successes, SyncTest.count("/HoneyShare/successfulShare"));
        assertEquals(wallet, alice.taskWallet);
        // The single credit is the one added above; the refused tap adds none.
        assertEquals(1, server.credits(alice.userCode));
    }

    @Test
    public void renrenRecordsPlatformFourAndHandsTheLinkToRenren() throws Exception {
        // Registers an activity in the Renren package that accepts text/plain ACTION_SEND, so the
        // handoff has an activity to resolve to.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName renren = new ComponentName("com.renren.mobile.android", "com.renren.mobile.android.ShareActivity");
        packages.addActivityIfNotPresent(renren);
        IntentFilter text = new IntentFilter(Intent.ACTION_SEND);
        text.addCategory(Intent.CATEGORY_DEFAULT);
        text.addDataType("text/plain");
        packages.addIntentFilterForActivity(renren, text);
        // Counts shareAds requests so the final check shows that the Renren path makes none.
        int quotes = SyncTest.count("/HoneyShare/shareAds");

        platforms(shareFromPage(1)).findViewById(R.id.ren_btn).performClick();
        // The share is recorded on the tap, before any Renren screen runs.
        assertEquals(Arrays.asList("1:4"), shares());
        Intent handed = Host.nextStarted(1000);
        assertEquals(RenRenShareActivity.class.getName(), handed.getComponent().getClassName());
        assertEquals(server.adverts.get(1).backgroundImageURL, handed.getStringExtra("imgUrl"));
        assertEquals(LINK + 1, handed.getStringExtra("adUrl"));
        assertEquals(1, handed.getIntExtra("adId", 0));
        // The platforms screen finishes once it has handed off to RenRenShareActivity.
        assertTrue(share.get().isFinishing());

        // follow launches the handed intent. RenRenShareActivity then starts an ACTION_SEND aimed
        // at the Renren package with the link and the advert name, and finishes.
        RenRenShareActivity renrenShare = (RenRenShareActivity) Host.follow(handed);
        Intent send = Host.nextStarted(1000);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.renren.mobile.android", send.getPackage());
        assertEquals(LINK + 1, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(server.adverts.get(1).name, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(renrenShare.isFinishing());
        assertEquals(Arrays.asList("1:4"), shares());
        assertEquals(quotes, SyncTest.count("/HoneyShare/shareAds"));  // no points on this path
    }

    @Test
    public void facebookShareIsRecordedQuotedAndTheShareDialogAskedFor() throws Exception {
        platforms(shareFromPage(1)).findViewById(R.id.fb_btn).performClick();
        assertEquals(Arrays.asList("1:1"), shares());

        // The Facebook share dialog is requested through FacebookActivity, with a feed action
        // whose link is the advert's share link.
        Intent dialog = Host.nextStarted(10000);
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());
        Bundle feed = dialog.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        assertEquals("feed", feed.getString("action"));
        assertEquals(LINK + 1, feed.getBundle("params").getString("link"));
        synchronized (server) {
            // The server keeps each quote under "user code|advert|platform". Advert 1 on platform
            // 1 is quoted 10 points.
            assertEquals(Integer.valueOf(10), server.quotes.get(alice.userCode + "|1|1"));
        }
        assertFalse(share.get().isFinishing());                      // waits for the dialog's result
    }

    @Test
    public void offlineAPlatformTapClosesWithNothingShared() throws Exception {
        Dialog platforms = platforms(shareFromPage(1));
        // The network is dropped only after the dialog is up, so the connection is lost at the
        // moment of the tap.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        platforms.findViewById(R.id.weibo_btn).performClick();
        // The tap closes the screen at once, records no share and starts nothing.
        assertTrue(share.get().isFinishing());
        assertEquals(Arrays.asList(), shares());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refusedCreditShowsNoPoints() throws Exception {
        platforms(shareFromPage(1)).findViewById(R.id.weibo_btn).performClick();
        // Captures the intent started after the Weibo tap and holds it back before handing it to
        // the screen.
        Intent result = Host.nextStarted(10000);                      // Weibo's result, not yet handed back
        synchronized (server) {
            server.sharedToday(alice.userCode).add("1:2");            // credited on another phone meanwhile
        }
        // Handed back only after the server already has this share for today, so the credit is
        // refused, no points screen opens and the wallet is unchanged.
        share.newIntent(result);
        Host.settle(() -> share.get().isFinishing(), 10000);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(wallet, alice.taskWallet);
    }

    @Test
    public void weiboShareOfAnAdvertWithoutAnImageEarnsThePoints() throws Exception {
        Intent intent = shareFromPage(1);
        intent.removeExtra("weiboImg");                               // no image bytes to hand to Weibo
        // The share still earns the full 8 points without image bytes.
        assertEquals("8", earn(platforms(intent), R.id.weibo_btn));
    }

    /** The page's share button: the app asks for the advert's share data and opens the platforms screen. */
    private Intent shareFromPage(int adId) {
        // Taps the share button on the page of advert adId; the next started intent must target
        // SharePlatformActivity within 10 s.
        AdvertPagerTest.page(pager.get(), adId).getView().findViewById(R.id.advert_share_btn).performClick();
        Intent intent = Host.nextStarted(10000);
        assertEquals(SharePlatformActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Builds and sets up the screen from the intent, keeps its controller in share, and returns
     * the latest dialog, the platform picker shown during setup.
     */
    private Dialog platforms(Intent intent) {
        share = Robolectric.buildActivity(SharePlatformActivity.class, intent).setup();
        return ShadowDialog.getLatestDialog();
    }

    /** Shares through a platform's stand-in; returns the points the app then shows, and closes that screen. */
    private String earn(Dialog platforms, int platform) throws Exception {
        platforms.findViewById(platform).performClick();
        Intent next = Host.nextStarted(10000);
        // When the next intent targets SharePlatformActivity again, it carries a platform's
        // result, which must go in through newIntent before the points screen is started.
        if (next.getComponent().getClassName().equals(SharePlatformActivity.class.getName())) {
            share.newIntent(next);                                    // Weibo hands its result back to the screen
            next = Host.nextStarted(10000);
        }
        assertEquals(SharePointActivity.class.getName(), next.getComponent().getClassName());
        // The platforms screen has finished by the time the points screen starts.
        assertTrue(share.get().isFinishing());
        SharePointActivity points = (SharePointActivity) Host.follow(next);
        // The points text is read before the OK button closes the points screen.
        String shown = ((TextView) points.findViewById(R.id.share_points_txt)).getText().toString();
        points.findViewById(R.id.share_points_ok_btn).performClick();
        assertTrue(points.isFinishing());
        return shown;
    }

    /**
     * Gives the enabled states in Facebook, Weibo, QQ, Renren order in List.toString form, e.g.
     * "[true, false, true, true]" once Weibo has been used today.
     */
    private static String enabled(Dialog platforms) {
        List<Boolean> on = new ArrayList<>();
        for (int button : new int[]{R.id.fb_btn, R.id.weibo_btn, R.id.qq_btn, R.id.ren_btn}) {
            on.add(platforms.findViewById(button).isEnabled());
        }
        return on.toString();
    }

    /**
     * VISIBLE while the advert can still earn, and GONE once the day's five credits are used up.
     */
    private static int coin(AdsFragment page) {
        return page.getView().findViewById(R.id.advert_coin_txt).getVisibility();
    }

    /** The shares recorded on the phone today, as "advert:platform" in order. */
    private List<String> shares() {
        List<String> shares = new ArrayList<>();
        // The null selection returns every row. Sorting by advert_id then platform fixes the
        // order, and try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(HSDataContract.Social.CONTENT_URI, HSDataContract.Social.PROJECTION_ALL,
                null, null, "advert_id, platform")) {
            while (c.moveToNext()) {
                shares.add(c.getInt(c.getColumnIndex("advert_id")) + ":" + c.getInt(c.getColumnIndex("platform")));
            }
        }
        return shares;
    }
}
