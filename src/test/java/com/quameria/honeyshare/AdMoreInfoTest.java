/*
 * Robolectric tests of the advert's more-info screen. Each test logs in a returning user through
 * Host, syncs adverts from the test server's State, builds the AdvertsActivity pager and presses
 * an advert page's more button, which starts AdsInfoWebActivity; the tests then press its buttons
 * and read the intents the application started. The fields are shared between setUp, the tests and
 * tearDown. Changes to the server's State are undone in finally blocks so later tests see the
 * seeded adverts, and install() fakes installed taxi apps in the package manager.
 */
package com.quameria.honeyshare;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.quameria.honeyshare.adverts.AdsInfoWebActivity;
import com.quameria.honeyshare.adverts.AdvertInfo;
import com.quameria.honeyshare.adverts.AdvertsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import honeyshare.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** More info on an advert, opened from its page: the action buttons, share, report abuse and close. */
@RunWith(RobolectricTestRunner.class)
public class AdMoreInfoTest {

    private Application app;
    private State server;
    /**
     * Every test must assign this, since tearDown destroys it.
     */
    private ActivityController<AdvertsActivity> pager;

    @Before
    public void setUp() throws Exception {
        // Host.setUp hands back the application whose started activities the tests read.
        app = Host.setUp();
        server = Host.server.state();
    }

    @After
    public void tearDown() {
        Host.tearDown();
        // The pager goes through pause, stop and destroy, as on leaving the screen.
        pager.pause().stop().destroy();
    }

    @Test
    public void buttonsActOnTheAdvertsDataShareReportAndClose() throws Exception {
        // Advert 2 gets gift, WeChat and PDF links on the server only while the login and sync
        // copy them into the app; the finally blanks them again whether or not the sync succeeds.
        State.Advert gadgets = server.adverts.get(2);
        try {
            gadgets.giftLink = "https://www.ads.example/2/gift";
            gadgets.wechatURL = "https://weixin.example/gadgethub";
            gadgets.pdfLink = "https://www.ads.example/2/catalogue.pdf";
            Host.returningUser("alice@honeyshare.example", "alicepass1");
            Host.runRequestedSyncs();
        } finally {
            gadgets.giftLink = gadgets.wechatURL = gadgets.pdfLink = "";
        }
        pager = Robolectric.buildActivity(AdvertsActivity.class, new Intent(app, AdvertsActivity.class)).setup();

        AdsInfoWebActivity info = moreInfo(1);
        State.Advert ad = server.adverts.get(1);
        // Phone and e-mail become tel: and mailto: URIs, and the location is a geo: URI with the
        // GPS text used both as the point and as the query.
        assertAction(info, R.id.call_bar_btn, Intent.ACTION_DIAL, "tel:" + ad.phoneNumbers);
        assertAction(info, R.id.email_bar_btn, Intent.ACTION_VIEW, "mailto:" + ad.emailAddress);
        assertAction(info, R.id.homepage_bar_btn, Intent.ACTION_VIEW, ad.website);
        assertAction(info, R.id.location_bar_btn, Intent.ACTION_VIEW, "geo:" + ad.gps + "?q=" + ad.gps);
        assertAction(info, R.id.fb_bar_btn, Intent.ACTION_VIEW, ad.facebookURL);
        assertAction(info, R.id.product_info_bar_btn, Intent.ACTION_VIEW, ad.productInfoURL);
        assertAction(info, R.id.buy_now_bar_btn, Intent.ACTION_VIEW, ad.buyNowURL);
        // A disabled button that is clicked anyway must start nothing, so getNextStartedActivity
        // returns null.
        for (int none : new int[]{R.id.gift_bar_btn, R.id.wechat_bar_btn, R.id.pdf_bar_btn}) {   // advert 1 has none of these
            View button = info.findViewById(none);
            assertFalse(button.isEnabled());
            button.performClick();
            assertNull(shadowOf(app).getNextStartedActivity());
        }

        info.findViewById(R.id.forward_bar_btn).performClick();
        // The forward button starts a chooser; the share intent itself is the chooser's
        // EXTRA_INTENT, carrying the live-view URL for advert 1.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://www.app-host.example/HoneyShare/m/mobileAdsInfoLiveView/1", send.getStringExtra(Intent.EXTRA_TEXT));

        // Earlier reports by this user on advert 1 are dropped under the server's lock, so
        // reported() can only turn true from the click below.
        synchronized (server) {
            server.reports.removeIf(r -> r[0].equals("1") && r[1].equals("HS10000001"));
        }
        info.findViewById(R.id.abuse_bar_btn).performClick();
        // Waits for the report to reach the server, with 10000 ms as the limit.
        Host.settle(() -> reported(1, "HS10000001"), 10000);

        info.findViewById(R.id.close_ad_more).performClick();
        assertTrue(info.isFinishing());

        // Advert 2 carries the three synced links, so those buttons now start views of them.
        info = moreInfo(2);
        assertAction(info, R.id.gift_bar_btn, Intent.ACTION_VIEW, "https://www.ads.example/2/gift");
        assertAction(info, R.id.wechat_bar_btn, Intent.ACTION_VIEW, "https://weixin.example/gadgethub");
        assertAction(info, R.id.pdf_bar_btn, Intent.ACTION_VIEW, "https://www.ads.example/2/catalogue.pdf");
    }

    @Test
    public void refusedReportShowsFailed() throws Exception {
        Host.returningUser("alice@honeyshare.example", "alicepass1");
        Host.runRequestedSyncs();
        pager = Robolectric.buildActivity(AdvertsActivity.class, new Intent(app, AdvertsActivity.class)).setup();
        AdsInfoWebActivity info = moreInfo(1);
        State.Advert withdrawn;
        synchronized (server) {
            withdrawn = server.adverts.remove(1);
        }
        try {
            info.findViewById(R.id.abuse_bar_btn).performClick();
            Host.settle(() -> "Failed".equals(ShadowToast.getTextOfLatestToast()), 10000);
        } finally {
            synchronized (server) {
                server.adverts.put(1, withdrawn);
            }
        }
    }

    @Test
    public void taxiForAnAdvertNoLongerStoredOpensTheTaxiApp() throws Exception {
        install("com.ubercab");
        openPager();
        AdvertPagerTest.page(pager.get(), 1).getView().findViewById(R.id.advert_more_btn).performClick();
        // The advert is deleted from the app's store between the start request and the activity's
        // creation, which is why moreInfo is not used here.
        Intent more = Host.nextStarted(1000);
        AdvertInfo.deleteAdvert(1);                                   // withdrawn by a sync meanwhile
        AdsInfoWebActivity info = (AdsInfoWebActivity) Host.follow(more);
        info.findViewById(R.id.taxi_bar_btn).performClick();
        Intent ride = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ride.getAction());
        assertEquals("com.ubercab", ride.getComponent().getPackageName());
    }

    @Test
    public void aTaxiDriversAppIsNoTaxi() throws Exception {
        install("com.ubercab.driver");
        openPager();
        AdsInfoWebActivity info = moreInfo(1);
        info.findViewById(R.id.taxi_bar_btn).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.GONE, info.findViewById(R.id.taxi_bar_btn).getVisibility());
    }

    @Test
    public void bothTaxiAppsAreOffered() throws Exception {
        install("com.ubercab");
        install("com.sdu.didi.psnger");
        openPager();
        moreInfo(1).findViewById(R.id.taxi_bar_btn).performClick();
        Dialog taxis = ShadowDialog.getLatestDialog();
        assertTrue(taxis.isShowing());
        taxis.findViewById(R.id.didi_btn).performClick();
        assertEquals("com.sdu.didi.psnger", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    /**
     * The same login, sync and pager build as the first two tests, for tests that install apps
     * first.
     */
    private void openPager() throws Exception {
        Host.returningUser("alice@honeyshare.example", "alicepass1");
        Host.runRequestedSyncs();
        pager = Robolectric.buildActivity(AdvertsActivity.class, new Intent(app, AdvertsActivity.class)).setup();
    }

    /** An app the user installed, with a launcher screen and an adaptive icon as on recent Android. */
    private void install(String packageName) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // A Main activity with a MAIN/LAUNCHER filter, so queries for the package's launcher
        // screen find it.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        // Code that loads the package's icon gets an AdaptiveIconDrawable rather than a bitmap.
        packages.setUnbadgedApplicationIcon(packageName, new AdaptiveIconDrawable(new ColorDrawable(Color.BLUE), new ColorDrawable(Color.WHITE)));
    }

    /** Opens more info from the advert's page, with the extras the page gives. */
    private AdsInfoWebActivity moreInfo(int adId) throws Exception {
        // Swipes to the advert's page, presses more, and takes the start request within 1000 ms.
        AdvertPagerTest.page(pager.get(), adId).getView().findViewById(R.id.advert_more_btn).performClick();
        Intent more = Host.nextStarted(1000);
        // The page passes the advert's id, its name as on the server, the state "published" and
        // non-empty image bytes.
        assertEquals(adId, more.getIntExtra("AdID", 0));
        assertEquals(server.adverts.get(adId).name, more.getStringExtra("AdName"));
        assertEquals("published", more.getStringExtra("AdState"));
        assertTrue(more.getByteArrayExtra("AdImage").length > 0);
        // Host.follow creates the activity the intent names.
        return (AdsInfoWebActivity) Host.follow(more);
    }

    /**
     * Checks that the button is enabled and that its click starts exactly this action and data
     * string.
     */
    private void assertAction(AdsInfoWebActivity info, int button, String action, String data) {
        assertTrue(info.findViewById(button).isEnabled());
        info.findViewById(button).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(data, started.getDataString());
    }

    /**
     * Each report is a string array holding the advert id as text at index 0 and the user code at
     * index 1; it is read under the lock that guards the server's State.
     */
    private boolean reported(int adId, String userCode) {
        synchronized (server) {
            return server.reports.stream().anyMatch(r -> r[0].equals(String.valueOf(adId)) && r[1].equals(userCode));
        }
    }
}
