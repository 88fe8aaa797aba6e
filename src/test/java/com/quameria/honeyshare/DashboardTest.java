/*
 * Drives DashboardActivity end to end under Robolectric against the in-process replacement server
 * that Host routes every request to. Each test signs a seeded user in, passes the first launch,
 * relaunches through LauncherActivity and follows the intent it starts into the dashboard. It then
 * checks the dashboard's views, dialogs, toasts, the intents it starts and the request log the
 * server keeps. Requests run on background threads while the main looper only moves when idled, so
 * every wait goes through Host.settle polling. Server state outlives a test, so tests that change
 * it put it back in finally blocks.
 */
package com.quameria.honeyshare;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quameria.honeyshare.adverts.AdvertsActivity;
import com.quameria.honeyshare.data.types.UserProfile;
import com.quameria.honeyshare.utils.InternalWebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import honeyshare.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard of a returning user, its buttons, the invite dialog and the QR scanner, against the server. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Prefix of a referral link; scan appends a user code to it, and the app is expected to post
     * to collectStudent on that same host when it sees one.
     */
    private static final String REFERRAL = "https://server.example/HoneyShare/m/collectStudent?referralCode=";

    private Application app;
    /**
     * Live state of Host's server: tests change users and wallets on it and expect the app to see
     * the change, and read its request log under its monitor.
     */
    private State server;

    @Before
    public void setUp() throws Exception {
        // Host.setUp starts the server on first use and resets the app's statics, so state() is
        // only read after it.
        app = Host.setUp();
        server = Host.server.state();
    }

    @After
    public void tearDown() {
        // Waits out background requests and clears dialogs, toasts and started activities so
        // nothing reaches the next test.
        Host.tearDown();
    }

    @Test
    public void showsProfileWalletPhotoShareLimitAndTextNotice() throws Exception {
        State.User alice = server.users.get("HS10000001");
        String photo = alice.photo;
        // A 40 by 30 picture, so the dimensions checked below prove the shown photo came from the
        // server's data.
        alice.photo = png(40, 30);
        try {
            DashboardActivity d = dashboard("alice@honeyshare.example", "alicepass1", null);
            // Label and bar show points left, not used: with a limit of 20 and 5 credits used, the
            // label ends in 15, the bar's max is 20 and its progress 15.
            int left = server.sharingLimit - server.credits(alice.userCode);
            String limit = d.getString(R.string.dashboard_today_sharing_limit_lbl) + " " + left;
            // Waits on the label because the limit arrives from a request after the activity is
            // created; the other views are checked only once it has filled.
            Host.settle(() -> text(d, R.id.left_share_head_lbl).equals(limit), 10000);
            ProgressBar bar = d.findViewById(R.id.sharing_limit_progress_bar);
            assertEquals(server.sharingLimit, bar.getMax());
            assertEquals(left, bar.getProgress());

            assertEquals("Alice Tan", text(d, R.id.user_name));
            assertEquals(d.getString(R.string.dashboard_uid_lbl) + " HS10000001", text(d, R.id.user_uid));
            assertEquals(d.getString(R.string.dashboard_aid_lbl) + " AID-0001", text(d, R.id.user_aid));
            ImageView star = d.findViewById(R.id.user_type_img);
            assertEquals(View.VISIBLE, star.getVisibility());
            assertEquals(R.drawable.isa25_star, shadowOf(star.getDrawable()).getCreatedFromResId());
            assertEquals(String.valueOf(alice.taskWallet), text(d, R.id.sharepoint_value));
            // The seeded share points are expected not to be low, so the value keeps its normal
            // colour and the invite button stays hidden, unlike the refresh test's 5.
            assertNotEquals(Color.RED, ((TextView) d.findViewById(R.id.sharepoint_value)).getCurrentTextColor());
            assertEquals(View.GONE, d.findViewById(R.id.invite_friends_wallet_btn).getVisibility());
            // Cash is shown with two decimals whatever the locale, for example 12.5 as 12.50.
            assertEquals(String.format(Locale.ROOT, "%.2f", alice.cash), text(d, R.id.wallet_value));
            assertEquals(String.valueOf(alice.pointWallet), text(d, R.id.merchant_point_value));
            Bitmap shown = ((BitmapDrawable) ((ImageView) d.findViewById(R.id.prof_pic_img)).getDrawable()).getBitmap();
            assertEquals(40, shown.getWidth());
            assertEquals(30, shown.getHeight());
            // no banners stored yet: the flipper's section is hidden
            assertEquals(View.GONE, d.findViewById(R.id.banner_section).getVisibility());

            // The notice comes in a dialog after its own request; with the default locale it is
            // the English notice as plain text in the alert's message view.
            Host.settle(() -> ShadowDialog.getLatestDialog() != null, 10000);
            TextView notice = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(server.notices.get("en").notice, notice.getText().toString());
        } finally {
            alice.photo = photo;
        }
    }

    @Test
    public void showsStoredBannersAndHtmlNotice() throws Exception {
        Locale before = Locale.getDefault();
        // The default locale is restored whatever the language switch left behind.
        try {
            // Chinese, whose notice is a page; the banners are stored by the sync the launcher requested
            DashboardActivity d = dashboard("alice@honeyshare.example", "alicepass1", () -> {
                HoneyShareApplication.setLang("CN_SC");
                Host.runRequestedSyncs();
            });
            assertEquals(View.VISIBLE, d.findViewById(R.id.banner_section).getVisibility());
            ViewFlipper flipper = d.findViewById(R.id.banner_flipper);
            assertEquals(server.banners.size(), flipper.getChildCount());
            // One child per stored banner, already flipping on its own.
            assertTrue(flipper.isFlipping());

            Host.settle(() -> ShadowDialog.getLatestDialog() != null, 10000);
            // An HTML notice is loaded as data into a WebView somewhere in the dialog, so its view
            // tree is searched for it.
            WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
            assertEquals(server.notices.get("cn").notice, shadowOf(page).getLastLoadDataWithBaseURL().data);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void userWithoutStarAidOrWithdrawalLinkAndNoNotice() throws Exception {
        Locale before = Locale.getDefault();
        // A language the server has a notice for, which the dashboard still does not show.
        Locale.setDefault(new Locale("ms"));   // the device's language, whose notice is not shown
        try {
            int from = server.requests.size();
            DashboardActivity d = dashboard("carol@honeyshare.example", "carolpass1", null);
            assertEquals("Carol Wong", text(d, R.id.user_name));
            assertEquals(View.GONE, d.findViewById(R.id.user_type_img).getVisibility());
            assertEquals("", text(d, R.id.user_aid));

            // This user has no withdrawal link, so tapping the wallet starts nothing.
            d.findViewById(R.id.wallet_linker).performClick();
            assertNull(shadowOf(app).getNextStartedActivity());

            // Log entries read as method, the host the app named, then the path; the extra second
            // after the request gives a dialog time to appear, so its absence is meaningful.
            Host.settle(() -> asked(from, "POST api.honeyshare.example /HoneyShare/getNotice"), 10000);
            Host.settle(1000);
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void pullToRefreshFetchesInTurnAndShowsNewValues() throws Exception {
        State.User alice = server.users.get("HS10000001");
        double cash = alice.cash;
        int points = alice.pointWallet;
        int task = alice.taskWallet;
        try {
            DashboardActivity d = dashboard("alice@honeyshare.example", "alicepass1", null);
            // Lets the launch's own requests end first, so only the refresh's requests are counted
            // and no late answer overwrites the new values.
            quiet();
            alice.fullname = "Alice Lee";
            // Cash, merchant points and share points, in that order, as the assertions below read
            // them back.
            server.setWallet(alice.userCode, 12.25, 77, 5);
            int from = server.requests.size();

            pullToRefresh(d);

            List<String> asked = new ArrayList<>();
            List<String> requests;
            // The server thread appends to the log, so it is copied under the server's lock before
            // being read.
            synchronized (server) {
                requests = new ArrayList<>(server.requests.subList(from, server.requests.size()));
            }
            for (String request : requests) {
                // Keeps the last path segment, for example getWalletInfo, and only the four
                // refresh calls, so their order can be asserted apart from other traffic.
                String name = request.substring(request.lastIndexOf('/') + 1);
                if (name.matches("mobileGetProfileDetail|getWalletInfo|mobileReferralForMobile|getFavorites")) {
                    asked.add(name);
                }
            }
            // The refresh fetches these one after another, in this order.
            assertEquals(List.of("mobileGetProfileDetail", "getWalletInfo", "mobileReferralForMobile", "getFavorites"), asked);
            assertEquals("Alice Lee", text(d, R.id.user_name));
            assertEquals("12.25", text(d, R.id.wallet_value));
            assertEquals("77", text(d, R.id.merchant_point_value));
            // under 10 share points: red, with the invite button
            assertEquals("5", text(d, R.id.sharepoint_value));
            assertEquals(Color.RED, ((TextView) d.findViewById(R.id.sharepoint_value)).getCurrentTextColor());
            View invite = d.findViewById(R.id.invite_friends_wallet_btn);
            assertEquals(View.VISIBLE, invite.getVisibility());
            invite.performClick();
            assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.invite_qr_btn));
        } finally {
            // Restores the seeded name and wallet that later tests expect.
            alice.fullname = "Alice Tan";
            server.setWallet(alice.userCode, cash, points, task);
        }
    }

    @Test
    public void startKeepsTheTokenOutOfTheLog() throws Exception {
        dashboard("alice@honeyshare.example", "alicepass1", null);
        for (String tag : new String[]{"Token", "Teste"}) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                // The token of the signed-in user must appear in no message logged under these
                // tags during startup.
                assertFalse(item.msg.contains(HoneyShareApplication.mAuthToken));
            }
        }
    }

    @Test
    public void refreshShowsTheStoredProfile() throws Exception {
        DashboardActivity d = dashboard("alice@honeyshare.example", "alicepass1", null);
        // Waits for the launch's requests first, so no late profile answer saves over the edit
        // made below.
        quiet();
        UserProfile stored = UserProfile.load(app);
        stored.fullname = "Alice Lee";
        stored.save(app);
        // Static refresh re-reads the stored profile rather than fetching it, so the edited name
        // is what shows.
        DashboardActivity.refresh();
        Host.settle(() -> text(d, R.id.user_name).equals("Alice Lee"), 2000);
    }

    @Test
    public void newIntentWithAnAdvertOpensIt() throws Exception {
        DashboardActivity d = dashboard("alice@honeyshare.example", "alicepass1", null);
        // An intent carrying an advert id and an action, delivered to the running dashboard
        // instead of a new launch.
        d.onNewIntent(new Intent(app, DashboardActivity.class).putExtra("AdID", 7).putExtra("Action", "info"));
        Intent adverts = Host.nextStarted(1000);
        assertEquals(AdvertsActivity.class.getName(), adverts.getComponent().getClassName());
        // The -1 default makes a missing extra fail rather than pass.
        assertEquals(7, adverts.getIntExtra("AdID", -1));
    }

    @Test
    public void inviteDialogSharesLinkAndPictureAndCloses() throws Exception {
        DashboardActivity d = dashboard("alice@honeyshare.example", "alicepass1", null);

        Dialog dialog = openInvite(d);
        dialog.findViewById(R.id.invite_link_btn).performClick();
        Intent chooser = Host.nextStarted(1000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, link.getAction());
        assertEquals("text/plain", link.getType());
        // Share text is head, a space, the user's full name, tail, then the invite URL ending in
        // the user code; the dialog closes once the chooser starts.
        assertEquals(d.getString(R.string.invite_text_head) + " Alice Tan" + d.getString(R.string.invite_text_tail)
                + "https://www.app-host.example/HoneyShare/m/mobileInviteFriend/HS10000001", link.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(dialog.isShowing());

        // the picture is stored as the media store's first image and shared from there; the test keeps
        // what is written to it (Robolectric's media store cannot close its files on this JVM)
        Uri stored = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // The image saved to the media store at id 1 is captured here so its decoded size can be
        // compared with the invite picture.
        shadowOf(d.getContentResolver()).registerOutputStream(stored, picture);
        dialog = openInvite(d);
        dialog.findViewById(R.id.invite_qr_btn).performClick();
        Intent image = Host.nextStarted(1000);
        assertEquals(Intent.ACTION_SEND, image.getAction());
        assertEquals("image/png", image.getType());
        assertEquals(stored, image.getParcelableExtra(Intent.EXTRA_STREAM));
        Bitmap invite = HoneyShareApplication.invitePIC(d);
        Bitmap shared = BitmapFactory.decodeByteArray(picture.toByteArray(), 0, picture.size());
        assertEquals(invite.getWidth(), shared.getWidth());
        assertEquals(invite.getHeight(), shared.getHeight());
        assertFalse(dialog.isShowing());

        // a picture the media store cannot take is not shared, and the dialog stays
        shadowOf(d.getContentResolver()).registerOutputStreamSupplier(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), () -> {
                    throw new IllegalStateException("storage not writable");
                });
        dialog = openInvite(d);
        dialog.findViewById(R.id.invite_qr_btn).performClick();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Dismissed by hand so the next open finds a new dialog.
        dialog.dismiss();

        dialog = openInvite(d);
        // Closing shares nothing.
        dialog.findViewById(R.id.close_btn).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void scannedReferralLinkMakesTheScannerADownline() throws Exception {
        State.User carol = server.users.get("HS10000003");
        try {
            DashboardActivity d = dashboard("carol@honeyshare.example", "carolpass1", null);
            quiet();
            int from = server.requests.size();
            scan(d, REFERRAL + "HS10000001");
            // The scanning user's referral code becomes the scanned one's, after which the wallet
            // is fetched again.
            Host.settle(() -> "HS10000001".equals(carol.referralCode), 10000);
            Host.settle(() -> asked(from, "POST api.honeyshare.example /HoneyShare/getWalletInfo"), 10000);
            assertTrue(asked(from, "POST server.example /HoneyShare/m/collectStudent"));
        } finally {
            // The seeded user had no referral code, and later tests rely on that.
            carol.referralCode = "";
        }
    }

    @Test
    public void scannedOtherLinkOpensInAppAndTextIsNotSupported() throws Exception {
        DashboardActivity d = dashboard("alice@honeyshare.example", "alicepass1", null);
        // A link that is not a referral opens in the app's own web screen with the scanned URL as
        // its data.
        scan(d, "https://www.app-host.example/HoneyShare/m/shop");
        Intent page = Host.nextStarted(1000);
        assertEquals(InternalWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.app-host.example/HoneyShare/m/shop", page.getDataString());

        // Text that is not a link gives a toast and starts nothing.
        scan(d, "just some words");
        assertEquals(d.getString(R.string.scanner_not_support), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void walletOpensWithdrawalLinkAndComingSoonButtonsToast() throws Exception {
        DashboardActivity d = dashboard("alice@honeyshare.example", "alicepass1", null);
        d.findViewById(R.id.wallet_linker).performClick();
        Intent page = Host.nextStarted(1000);
        assertEquals(InternalWebActivity.class.getName(), page.getComponent().getClassName());
        // The wallet opens the user's withdrawal link from the server in the app's web screen.
        assertEquals(server.users.get("HS10000001").withdrawalLink, page.getDataString());

        for (int button : new int[]{R.id.search_txt_btn, R.id.bookmarks_txt_btn, R.id.my_ads_txt_btn, R.id.lucky_draw_txt_btn}) {
            int shown = ShadowToast.shownToastCount();
            d.findViewById(button).performClick();
            // Each of these buttons shows exactly one toast and starts nothing.
            assertEquals(shown + 1, ShadowToast.shownToastCount());
            assertEquals(d.getString(R.string.coming_soon), ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Like Runnable but allowed to throw, so a step can run the requested syncs.
     */
    private interface Step {
        void run() throws Exception;
    }

    /**
     * A returning user: signed in, the first launch's welcome passed with its data saved and the
     * setup done, then the dashboard the launcher routes to. beforeReturn runs between the launches.
     */
    private DashboardActivity dashboard(String email, String password, Step beforeReturn) throws Exception {
        Host.firstStart(email, password);
        // The setup's last page would clear this; here it is cleared directly, so the relaunch
        // routes to the dashboard.
        HoneyShareApplication.setIsFirstTime(false);
        if (beforeReturn != null) {
            beforeReturn.run();
        }
        Host.launch(LauncherActivity.class);
        Intent dashboard = Host.nextStarted(15000);
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        // Launches the dashboard from the launcher's own intent, so it gets whatever extras the
        // launcher put on it.
        return (DashboardActivity) Host.follow(dashboard);
    }

    /**
     * The end of a pull down: SwipeRefreshLayout spins and calls the listener the app set when its
     * spinner's animation ends, which is drawn on a device but not here.
     */
    private static void pullToRefresh(DashboardActivity d) throws Exception {
        SwipeRefreshLayout refresh = d.findViewById(R.id.swiperefresh);
        // The listener is kept in a private field of the support library's SwipeRefreshLayout, so
        // it is read by reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Set to refreshing first; the app clears it when its fetches finish, which is what the
        // wait below detects.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        Host.settle(() -> !refresh.isRefreshing(), 15000);
    }

    private static Dialog openInvite(DashboardActivity d) {
        d.findViewById(R.id.invite_friends_txt_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The invite button must open a dialog that is showing; a hidden or stale one fails here.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Taps the scanner button and answers the scan it starts, as the scanner screen would. */
    private void scan(DashboardActivity d, String contents) {
        d.findViewById(R.id.qr_scan_txt_btn).performClick();
        Intent scan = Host.nextStarted(1000);
        // The scan intent must be one an installed activity can take.
        assertNotNull(app.getPackageManager().resolveActivity(scan, 0));
        assertEquals(d.getString(R.string.qr_scanner_description), scan.getStringExtra("PROMPT_MESSAGE"));
        // Delivers a successful QR result to the dashboard's onActivityResult, with the extras a
        // scanner screen would return.
        shadowOf(d).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    }

    /** Lets the launch's requests still in flight end: until the server has had none for half a second. */
    private void quiet() {
        // Holds the last request count and the time it last changed, in an array so the lambda can
        // update them.
        long[] last = {server.requests.size(), System.currentTimeMillis()};
        Host.settle(() -> {
            // For example, if the count goes from 10 to 12 at time t and then stays, the wait ends
            // once more than 500 ms have passed since t; fifteen seconds without such a pause
            // fails the test.
            if (server.requests.size() != last[0]) {
                last[0] = server.requests.size();
                last[1] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - last[1] > 500;
        }, 15000);
    }

    /** Whether the server was sent that request since the log had that many entries. */
    private boolean asked(int from, String request) {
        // The server thread appends to the log, so it is read under the server's lock; the request
        // must match an entry exactly.
        synchronized (server) {
            return server.requests.subList(from, server.requests.size()).contains(request);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth first: the view itself, then each child's subtree in order, returning the first
        // match, or null if none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // Views that are not groups have no children, so the loop ends at once for them.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A base64 PNG of that size, as the server keeps photos. */
    private static String png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A fully transparent picture of the given size, compressed losslessly, then encoded with
        // line breaks as Base64.DEFAULT does.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
