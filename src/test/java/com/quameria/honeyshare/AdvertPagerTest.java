/*
 * Robolectric tests of the vertical advert pager. Each test logs in a returning user through Host
 * and usually syncs the seeded adverts, of which the app stores 1, 2 and 3, then opens
 * AdvertsActivity and swipes by calling setCurrentItem. Auto-scroll is tested by advancing the
 * main looper's clock with idle(). Every controller built through controller() is kept in pagers
 * and destroyed in tearDown. The static page and id helpers are also used by AdMoreInfoTest.
 */
package com.quameria.honeyshare;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quameria.honeyshare.adverts.AdsFragment;
import com.quameria.honeyshare.adverts.AdsInfoWebActivity;
import com.quameria.honeyshare.adverts.AdvertsActivity;
import com.quameria.honeyshare.adverts.NoAdsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import honeyshare.server.State;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The advert pager: its pages, the empty pager, auto-scroll, refresh and back. */
@RunWith(RobolectricTestRunner.class)
public class AdvertPagerTest {

    /**
     * Kept so tearDown can destroy every pager a test opened, even after a failed assertion.
     */
    private final List<ActivityController<AdvertsActivity>> pagers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
        for (ActivityController<AdvertsActivity> pager : pagers) {
            pager.pause().stop().destroy();
        }
    }

    @Test
    public void dashboardOpensPagesOfTheStoredAdvertsAndBackLeaves() throws Exception {
        // returningUser gives the intent the launcher starts; following it creates the dashboard.
        DashboardActivity dashboard = (DashboardActivity) Host.follow(Host.returningUser("alice@honeyshare.example", "alicepass1"));
        Host.runRequestedSyncs();
        dashboard.findViewById(R.id.view_ad_btn).performClick();
        AdvertsActivity pager = open(Host.nextStarted(5000));
        assertEquals(View.GONE, pager.findViewById(R.id.play_btn).getVisibility());   // auto-scroll is off

        ViewPager vvp = pager.findViewById(R.id.ads_vvp);
        // The pages come in an order the test does not fix, so the ids go into a sorted set: any
        // starting page gives "[1, 2, 3]" after three pages.
        TreeSet<Integer> seen = new TreeSet<>();
        for (int i = 0; i < 3; i++) {
            AdsFragment page = page(pager);
            State.Advert ad = Host.server.state().adverts.get(id(page));
            assertEquals(ad.name, ((TextView) page.getView().findViewById(R.id.advert_name_txt)).getText().toString());
            assertEquals(ad.slogan, ((TextView) page.getView().findViewById(R.id.advert_slogan_txt)).getText().toString());
            // Both images must be loaded, not only the texts.
            assertNotNull(((ImageView) page.getView().findViewById(R.id.advert_bg_img)).getDrawable());
            assertNotNull(((ImageView) page.getView().findViewById(R.id.advert_logo_img)).getDrawable());
            seen.add(ad.id);
            vvp.setCurrentItem(vvp.getCurrentItem() + 1);                                 // swipe up
        }
        assertEquals("[1, 2, 3]", seen.toString());

        pager.findViewById(R.id.back_btn).performClick();
        assertTrue(pager.isFinishing());
    }

    @Test
    public void withoutAdvertsTheNoAdsPageAsksForASyncAndSyncCompleteReloads() throws Exception {
        Host.returningUser("alice@honeyshare.example", "alicepass1");
        // With the requests cleared, no advert is stored when the pager opens.
        HostContentResolver.requested.clear();                    // the launcher's sync has not run yet
        AdvertsActivity pager = open(new Intent(RuntimeEnvironment.getApplication(), AdvertsActivity.class));
        assertTrue(page(pager) instanceof NoAdsFragment);

        // The no-ads page must have requested a sync; running it should swap in an advert page
        // once the reload arrives.
        assertTrue(Host.runRequestedSyncs() > 0);
        Host.settle(() -> !(page(pager) instanceof NoAdsFragment), 10000);
        assertTrue(Host.server.state().adverts.containsKey(id(page(pager))));
    }

    @Test
    public void autoScrollMovesOnEverySixSecondsUnlessHeldOrPaused() throws Exception {
        Host.returningUser("alice@honeyshare.example", "alicepass1");
        Host.runRequestedSyncs();
        HoneyShareApplication.setAdvertsAutoScroll(true);
        ActivityController<AdvertsActivity> controller = controller(new Intent(RuntimeEnvironment.getApplication(), AdvertsActivity.class));
        AdvertsActivity pager = controller.get();
        ViewPager vvp = pager.findViewById(R.id.ads_vvp);
        assertEquals(View.VISIBLE, pager.findViewById(R.id.pause_btn).getVisibility());
        // The timeline below shows the six-second timer restarting on resume.
        int item = vvp.getCurrentItem();

        // the page opened more info: the pager holds while that screen shows
        page(pager).getView().findViewById(R.id.advert_more_btn).performClick();
        assertEquals(AdsInfoWebActivity.class.getName(), Host.nextStarted(1000).getComponent().getClassName());
        // 13 s pass with more info open and the pager does not move.
        idle(13);
        assertEquals(item, vvp.getCurrentItem());
        controller.pause().resume();                                // back from more info

        // After resuming, 5 s give no move and 1.5 s more (6.5 s) give exactly one, so the count
        // starts again at resume.
        idle(5);
        assertEquals(item, vvp.getCurrentItem());
        idle(1.5);
        assertEquals(item + 1, vvp.getCurrentItem());

        // Paused, 13 s give no move; after play, 6.5 s give one more page.
        pager.findViewById(R.id.pause_btn).performClick();
        idle(13);
        assertEquals(item + 1, vvp.getCurrentItem());
        pager.findViewById(R.id.play_btn).performClick();
        idle(6.5);
        assertEquals(item + 2, vvp.getCurrentItem());
    }

    @Test
    public void refreshAsksASyncAndFirstAsksWhenWifiOnlyAndOnMobileData() throws Exception {
        Host.returningUser("alice@honeyshare.example", "alicepass1");
        Host.runRequestedSyncs();
        AdvertsActivity pager = open(new Intent(RuntimeEnvironment.getApplication(), AdvertsActivity.class));
        // The number of synchronizeAds requests the server has had so far.
        int syncs = SyncTest.count("/HoneyShare/synchronizeAds");

        pager.findViewById(R.id.refresh_ad_img_btn).performClick();
        assertEquals(1, Host.runRequestedSyncs());
        assertEquals(syncs + 1, SyncTest.count("/HoneyShare/synchronizeAds"));   // within twelve hours

        HoneyShareApplication.setDataUsage(true);                  // Wi-Fi only; Robolectric's network is mobile data
        pager.findViewById(R.id.refresh_ad_img_btn).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // While the dialog waits, no sync has been requested.
        assertEquals(0, Host.runRequestedSyncs());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0.1);                                                  // the dialog hands the click on through the looper
        assertEquals(1, Host.runRequestedSyncs());
        assertEquals(syncs + 2, SyncTest.count("/HoneyShare/synchronizeAds"));
        // Confirming refreshes in place and leaves the pager open.
        assertFalse(pager.isFinishing());
    }

    @Test
    public void afterASwipeTheShownPageHoldsTheTimer() throws Exception {
        Host.returningUser("alice@honeyshare.example", "alicepass1");
        Host.runRequestedSyncs();
        HoneyShareApplication.setAdvertsAutoScroll(true);
        AdvertsActivity pager = open(new Intent(RuntimeEnvironment.getApplication(), AdvertsActivity.class));
        ViewPager vvp = pager.findViewById(R.id.ads_vvp);
        vvp.setCurrentItem(vvp.getCurrentItem() + 1);                     // swipe up
        int item = vvp.getCurrentItem();
        page(pager).getView().findViewById(R.id.advert_more_btn).performClick();
        idle(13);
        assertEquals(item, vvp.getCurrentItem());
    }

    @Test
    public void autoScrollMovesTheLatestPager() throws Exception {
        Host.returningUser("alice@honeyshare.example", "alicepass1");
        Host.runRequestedSyncs();
        HoneyShareApplication.setAdvertsAutoScroll(true);
        open(new Intent(RuntimeEnvironment.getApplication(), AdvertsActivity.class));
        ViewPager vvp = open(new Intent(RuntimeEnvironment.getApplication(), AdvertsActivity.class)).findViewById(R.id.ads_vvp);
        int item = vvp.getCurrentItem();
        idle(6.5);
        assertEquals(item + 1, vvp.getCurrentItem());
    }

    @Test
    public void anAdvertAskedForThatIsNotStoredOpensThePager() throws Exception {
        Host.returningUser("alice@honeyshare.example", "alicepass1");
        Host.runRequestedSyncs();                                     // advert 5 is a draft, not stored
        AdvertsActivity pager = open(new Intent(RuntimeEnvironment.getApplication(), AdvertsActivity.class)
                .putExtra("AdID", 5).putExtra("Action", "share"));
        assertTrue(Host.server.state().adverts.containsKey(id(page(pager))));
    }

    @Test
    public void anAdvertWithNoTypeIsShownWhenAskedFor() throws Exception {
        // Advert 3 is synced with no type, and its type is put back on the server right after the
        // sync.
        State.Advert untyped = Host.server.state().adverts.get(3);
        String type = untyped.adsType;
        try {
            untyped.adsType = null;
            Host.returningUser("alice@honeyshare.example", "alicepass1");
            Host.runRequestedSyncs();
        } finally {
            untyped.adsType = type;
        }
        AdvertsActivity pager = open(new Intent(RuntimeEnvironment.getApplication(), AdvertsActivity.class)
                .putExtra("AdID", 3).putExtra("Action", "share"));
        assertEquals(3, id(page(pager)));
    }

    private ActivityController<AdvertsActivity> controller(Intent intent) {
        // setup() runs the activity through create, start and resume, so the pager and its first
        // page exist on return.
        ActivityController<AdvertsActivity> pager = Robolectric.buildActivity(AdvertsActivity.class, intent).setup();
        pagers.add(pager);
        return pager;
    }

    private AdvertsActivity open(Intent intent) {
        return controller(intent).get();
    }

    /** The page the pager shows. */
    static AdsFragment page(AdvertsActivity pager) {
        ViewPager vvp = pager.findViewById(R.id.ads_vvp);
        // Asks the adapter for the item at the current position and casts it to AdsFragment.
        return (AdsFragment) vvp.getAdapter().instantiateItem(vvp, vvp.getCurrentItem());
    }

    /** Swipes on until the pager shows the advert's page. */
    static AdsFragment page(AdvertsActivity pager, int adId) {
        ViewPager vvp = pager.findViewById(R.id.ads_vvp);
        // At most three swipes; the assertion fails if the advert's page is still not shown.
        for (int i = 0; i < 3 && id(page(pager)) != adId; i++) {
            vvp.setCurrentItem(vvp.getCurrentItem() + 1);
        }
        assertEquals(adId, id(page(pager)));
        return page(pager);
    }

    static int id(AdsFragment page) {
        // The advert id is the fragment's "AdID" argument.
        return page.getArguments().getInt("AdID");
    }

    private static void idle(double seconds) {
        // Advances the main looper's clock and runs what falls due; 6.5 s become 6500 ms.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }
}
