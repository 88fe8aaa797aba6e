/*
 * These tests drive the lockscreen through the app's broadcasts and through LockscreenActivity's
 * pager, then read back the started intents, the pager position and the views' drawables and
 * fonts. Host.signIn, Host.firstStart and Host.receiverService set up the account and the app's
 * background side before each check. The static helpers at the end read the single GPS request and
 * make PNG bytes of a given size; the weather, SOS and push-message tests share them.
 */
package com.quameria.honeyshare;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import com.quameria.honeyshare.adverts.AdsContainerFragment;
import com.quameria.honeyshare.adverts.AdsInfoWebActivity;
import com.quameria.honeyshare.adverts.AdvertsActivity;
import com.quameria.honeyshare.data.types.SOS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTypeface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import honeyshare.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lockscreen: opened at screen off and boot, its three pages, and what its lockscreen page shows. */
@RunWith(RobolectricTestRunner.class)
public class LockscreenTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void screenOffAndBootOpenLockscreenClosingAdvertPages() throws Exception {
        // The lockscreen opens only for a signed-in user, as the next test shows for the
        // signed-out case.
        Host.signIn("alice@honeyshare.example", "alicepass1");
        Host.launch(LauncherActivity.class);
        Host.receiverService();
        AdvertsActivity adverts = Host.launch(AdvertsActivity.class);
        AdsInfoWebActivity moreInfo = Host.launch(AdsInfoWebActivity.class);
        // Intents started by the launches above are cleared, so the next started intent is the one
        // caused by screen off.
        shadowOf(app).clearNextStartedActivities();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Intent lock = Host.nextStarted(2000);
        assertEquals(LockscreenActivity.class.getName(), lock.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Only the two flags are masked out, so any further flags on the intent do not matter.
        assertEquals(flags, lock.getFlags() & flags);
        // Screen off also finishes any open advert pages.
        assertTrue(adverts.isFinishing());
        assertTrue(moreInfo.isFinishing());

        // The boot broadcast is limited to the app's package, so only the app's own receivers see
        // it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        assertEquals(LockscreenActivity.class.getName(), Host.nextStarted(2000).getComponent().getClassName());
    }

    @Test
    public void screenOffAndBootOpenNothingSignedOutOrWithSwitchOff() throws Exception {
        // No sign-in happens here, so neither broadcast may open anything.
        Host.launch(LauncherActivity.class);
        Host.receiverService();
        assertNothingOpensAtScreenOffOrBoot();

        Host.signIn("alice@honeyshare.example", "alicepass1");
        // the lockscreen switch of the settings
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("lockscreen", false).commit();
        assertNothingOpensAtScreenOffOrBoot();
    }

    @Test
    public void pagesStartOnLockscreenUnlockAtZeroAndBackLeavesAdverts() {
        Host.signIn("alice@honeyshare.example", "alicepass1");
        LockscreenActivity lock = Host.launch(LockscreenActivity.class);
        Host.receiverService();
        ViewPager pager = lock.findViewById(R.id.pager);
        // The pager starts on page 1, with page 0 to the left, where a swipe unlocks, and page 2
        // to the right, holding the adverts.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(page(lock, 1) instanceof LockscreenFragment);

        lock.findViewById(R.id.userProfilePhoto).performLongClick();
        pager.setCurrentItem(2);
        assertTrue(page(lock, 2) instanceof AdsContainerFragment);
        // Back from the adverts page returns to the lockscreen page, leaves the SOS alert
        // invisible and keeps the activity open.
        lock.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.sos_alert).getVisibility());
        assertFalse(lock.isFinishing());

        // Moving to page 0 unlocks, which finishes the activity.
        pager.setCurrentItem(0);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void lockscreenShowsWallpaperClockProfileAndRefreshesLocation() throws Exception {
        State.User alice = Host.server.state().users.get("HS10000001");
        String photo = alice.photo;
        // Alice's photo is a 40×30 PNG only during firstStart and is restored in finally; since
        // the lockscreen still shows 40×30 afterwards, the photo is taken during firstStart.
        alice.photo = Base64.getEncoder().encodeToString(png(40, 30));
        try {
            Host.firstStart("alice@honeyshare.example", "alicepass1");
        } finally {
            alice.photo = photo;
        }
        LockscreenActivity lock = Host.launch(LockscreenActivity.class);
        // assertSame checks that the drawable wraps the very bitmap HostWallpaperManager returns.
        assertSame(HostWallpaperManager.WALLPAPER, bitmap(lock, R.id.wallpaper_img));
        // The expected format is the full date pattern of the default locale.
        String dateFormat = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault())).toPattern();
        assertEquals(dateFormat, ((TextClock) lock.findViewById(R.id.date_clock)).getFormat12Hour().toString());
        assertEquals("noto_regular.ttf", font(lock, R.id.date_clock));
        assertEquals("noto_regular.ttf", font(lock, R.id.location_txt));
        assertEquals("itc_avant_xlt.otf", font(lock, R.id.time_clock));
        Bitmap profilePhoto = bitmap(lock, R.id.userProfilePhoto);
        assertEquals(40, profilePhoto.getWidth());
        assertEquals(30, profilePhoto.getHeight());
        assertEquals(200, bitmap(lock, R.id.qr_img).getWidth());

        Host.receiverService();
        // A click on rlButton starts an animation on the button and a GPS request at a 1000
        // interval.
        lock.findViewById(R.id.rlButton).performClick();
        assertNotNull(lock.findViewById(R.id.rlButton).getAnimation());
        assertEquals(1000, gpsRequest().getIntervalMillis());

        // the wallpaper the lockscreen settings crop into bg.png
        Files.write(app.getFileStreamPath("bg.png").toPath(), png(60, 100));
        Bitmap custom = bitmap(Host.launch(LockscreenActivity.class), R.id.wallpaper_img);
        assertEquals(60, custom.getWidth());
        assertEquals(100, custom.getHeight());
    }

    /**
     * Started activities are cleared first, and both broadcasts get 300 to act before nothing
     * started is asserted.
     */
    private void assertNothingOpensAtScreenOffOrBoot() {
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        Host.settle(300);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static android.support.v4.app.Fragment page(LockscreenActivity lock, int position) {
        // The tag follows the pattern a FragmentPagerAdapter gives its pages: android:switcher,
        // the pager id, then the position.
        return lock.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private static Bitmap bitmap(LockscreenActivity lock, int id) {
        // Assumes the view is an ImageView holding a BitmapDrawable; any other view or drawable
        // throws ClassCastException.
        return ((BitmapDrawable) ((ImageView) lock.findViewById(id)).getDrawable()).getBitmap();
    }

    private static String font(LockscreenActivity lock, int id) {
        ShadowTypeface typeface = Shadow.extract(((TextView) lock.findViewById(id)).getTypeface());
        // The shadow's family name is the font's path; File.getName keeps only the last part, for
        // example noto_regular.ttf.
        return new File(typeface.getFontDescription().getFamilyName()).getName();
    }

    // ---- shared by the tests of the lockscreen, SOS, weather and location, and push messages

    /** The one GPS request the app holds. */
    static android.location.LocationRequest gpsRequest() {
        // Reads the requests Robolectric recorded for the GPS provider; the test fails unless
        // there is exactly one.
        List<android.location.LocationRequest> requests = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(1, requests.size());
        return requests.get(0);
    }

    static byte[] png(int width, int height) throws Exception {
        // Only the size matters: a blank RGB image of width by height is encoded to PNG bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
