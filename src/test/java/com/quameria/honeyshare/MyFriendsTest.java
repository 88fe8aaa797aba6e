/*
 * Tests for the my-friends activity reached from a returning user's dashboard, comparing its views
 * with the users held in the test server's State. myFriends walks from the dashboard button to the
 * started activity and waits until the downline list has an adapter, after which the list can be
 * read directly. The upline test changes shared State users, Alice's photo and Carol's referral
 * code, and puts them back in a finally block so the change ends even when an assertion fails.
 */
package com.quameria.honeyshare;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quameria.honeyshare.data.types.Downline;
import com.quameria.honeyshare.data.types.UserProfile;
import com.quameria.honeyshare.settings.MyFriendsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import honeyshare.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** My friends, opened from the dashboard: the upline, the downlines from the server and the invite button. */
@RunWith(RobolectricTestRunner.class)
public class MyFriendsTest {

    /**
     * The application Host.setUp returns, used to load the profile the app saved.
     */
    private Application app;
    /**
     * The server's live State, which the tests read and change directly.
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
    public void withoutUplineShowsItsTextsMyQrTheDownlinesAndInvites() throws Exception {
        MyFriendsActivity friends = myFriends("alice@honeyshare.example", "alicepass1");
        // Alice has no upline, so the intro shows the no-upline label and description in place of
        // a name.
        assertEquals(friends.getString(R.string.my_friends_no_upline_lbl), text(friends, R.id.intro_name));
        assertEquals(friends.getString(R.string.my_friends_no_upline_description), text(friends, R.id.intro_info));
        assertEquals(View.GONE, friends.findViewById(R.id.upline_photo).getVisibility());
        ImageView qr = friends.findViewById(R.id.upline_qr);
        assertEquals(View.VISIBLE, qr.getVisibility());
        // Alice's own referral QR comes from her saved profile as base64, and the shown bitmap
        // must match its decoded image pixel for pixel.
        byte[] mine = Base64.decode(UserProfile.load(app).referralQRCode, Base64.DEFAULT);
        assertTrue(((BitmapDrawable) qr.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeByteArray(mine, 0, mine.length)));

        List<String> invited = new ArrayList<>();
        // The expected downlines are every server user whose referral code is Alice's code, in the
        // order the map yields them; the list must show the same names and codes in the same
        // order.
        for (State.User user : server.users.values()) {
            if ("HS10000001".equals(user.referralCode)) {
                invited.add(user.fullname + " " + user.userCode);
            }
        }
        ListAdapter list = ((ListView) friends.findViewById(R.id.downline_list)).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            shown.add(((Downline) list.getItem(i)).fullName + " " + ((Downline) list.getItem(i)).userCode);
        }
        // Ensures Bob is among them, so the equality below cannot pass on two empty lists.
        assertTrue(invited.contains("Bob Lim HS10000002"));
        assertEquals(invited, shown);
        assertEquals("Friends invited: " + invited.size(), text(friends, R.id.invitees_lbl));

        // The invite button opens a dialog that holds the invite-link button.
        friends.findViewById(R.id.invite_friends_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.invite_link_btn) != null);
    }

    @Test
    public void uplineShowsItsNameUidAndPhoto() throws Exception {
        State.User alice = server.users.get("HS10000001");
        State.User carol = server.users.get("HS10000003");
        // The seeded photo is kept so the finally block can put it back.
        String photo = alice.photo;
        // A 48 by 36 image, so the size of the shown bitmap proves this photo was the one drawn.
        alice.photo = png(48, 36);
        // Makes Alice Carol's upline by pointing Carol's referral code at Alice's user code.
        carol.referralCode = alice.userCode;
        try {
            MyFriendsActivity friends = myFriends("carol@honeyshare.example", "carolpass1");
            assertEquals("Alice Tan", text(friends, R.id.intro_name));
            // The info line is the UID label, a space, then the upline's user code.
            assertEquals(friends.getString(R.string.dashboard_uid_lbl) + " HS10000001", text(friends, R.id.intro_info));
            assertEquals(View.GONE, friends.findViewById(R.id.upline_qr).getVisibility());
            ImageView shown = friends.findViewById(R.id.upline_photo);
            assertEquals(View.VISIBLE, shown.getVisibility());
            Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
            assertEquals(48, bitmap.getWidth());
            assertEquals(36, bitmap.getHeight());
            assertEquals("Friends invited: 0", text(friends, R.id.invitees_lbl));
        } finally {
            alice.photo = photo;
            // Carol's code is reset to an empty string rather than a saved value, so the test
            // assumes she starts without one.
            carol.referralCode = "";
        }
    }

    /** A returning user's dashboard (the first launch's welcome passed, its data saved), then its my friends button. */
    private MyFriendsActivity myFriends(String email, String password) throws Exception {
        DashboardActivity dashboard = (DashboardActivity) Host.follow(Host.returningUser(email, password));
        dashboard.findViewById(R.id.my_friends_txt_btn).performClick();
        MyFriendsActivity friends = (MyFriendsActivity) Host.follow(Host.nextStarted(1000));
        // Waits until the downline list has an adapter, so callers can read the list straight
        // away.
        Host.settle(() -> ((ListView) friends.findViewById(R.id.downline_list)).getAdapter() != null, 10000);
        return friends;
    }

    private static String text(MyFriendsActivity friends, int id) {
        return ((TextView) friends.findViewById(id)).getText().toString();
    }

    /** A base64 PNG of that size, as the server keeps photos. */
    private static String png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB_8888 bitmap compressed to PNG, which is lossless and ignores the quality of
        // 100; DEFAULT base64 may add line breaks, which decoding with DEFAULT accepts.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
