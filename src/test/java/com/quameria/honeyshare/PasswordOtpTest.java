/*
 * Tests for the settings screens that change the password and show a one-time password, signed in
 * as Carol against the test server. open signs her in, runs the launcher to the welcome screen,
 * waits for her data to be saved, clears the first-time flag and opens the activity a settings row
 * starts. fill types the three password fields and presses save without waiting, so callers
 * settle. unreachable and portal point the system property honeyshare.server.port at a closed port
 * or at a local HTTP server answering 200 with an HTML page, to show a failed request changes no
 * state, and each restores the property in a finally block.
 */
package com.quameria.honeyshare;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.quameria.honeyshare.data.authentication.HSAuthService;
import com.quameria.honeyshare.data.authentication.HSLoginActivity;
import com.quameria.honeyshare.data.types.Downlines;
import com.quameria.honeyshare.data.types.SOS;
import com.quameria.honeyshare.settings.SettingsActivity;
import com.quameria.honeyshare.setup.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import honeyshare.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Changing the password and getting a one-time password from the settings, against the server. */
@RunWith(RobolectricTestRunner.class)
public class PasswordOtpTest {

    /**
     * The exact entry the server logs for a password change, searched for by asked.
     */
    private static final String CHANGE = "POST api.honeyshare.example /HoneyShare/changePassword";

    private Application app;
    private State server;
    /**
     * Carol's server record; tests read and reset her password field directly.
     */
    private State.User carol;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        server = Host.server.state();
        carol = server.users.get("HS10000003");
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void changeStoresTheNewTokenAndClearsTheFields() throws Exception {
        try {
            Activity screen = open(R.id.settings_password_row);
            // The token before the change, to prove below that a new one replaced it.
            String old = HoneyShareApplication.mAuthToken;
            fill(screen, "carolpass1", "carolpass2", "carolpass2");
            // Waits first until the server holds the new password, then until the success toast
            // appears.
            Host.settle(() -> "carolpass2".equals(carol.password), 10000);
            Host.settle(() -> screen.getString(R.string.password_changed).equals(ShadowToast.getTextOfLatestToast()), 10000);

            String token = AccountManager.get(app).peekAuthToken(HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE),
                    HSLoginActivity.ACCOUNT_TYPE);
            // The new token differs from the old, maps to Carol on the server and is stored both
            // in the account store and in HoneyShareApplication.mAuthToken.
            assertNotEquals(old, token);
            assertEquals(carol, server.byToken(token));
            assertEquals(token, HoneyShareApplication.mAuthToken);
            for (int field : new int[]{R.id.current_password, R.id.new_password, R.id.retype_new_password}) {
                assertEquals("", ((EditText) screen.findViewById(field)).getText().toString());
            }
        } finally {
            // Restores Carol's password even when an assertion fails, so later tests can sign in
            // with carolpass1.
            carol.password = "carolpass1";
        }
    }

    @Test
    public void mismatchTooShortOrNoCurrentPasswordSendNothing() throws Exception {
        Activity screen = open(R.id.settings_password_row);
        // Log position before the attempts, so asked searches only requests this test caused.
        int from = server.requests.size();
        // The retyped password differs in its last character, giving the mismatch toast.
        fill(screen, "carolpass1", "newpassw0rd", "newpassw0rt");
        assertEquals(screen.getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast());
        // login takes 8 characters at least
        fill(screen, "carolpass1", "seven77", "seven77");
        // seven77 has seven characters, so the toast asks for at least eight.
        assertEquals(screen.getString(R.string.password_more_8), ShadowToast.getTextOfLatestToast());
        // With no current password the screen shows no toast at all, so the count is compared
        // because the latest toast text would still be the previous one.
        int toasts = ShadowToast.shownToastCount();
        fill(screen, "", "newpassw0rd", "newpassw0rd");
        // Gives any request that was sent time to reach the server log before it is searched.
        Host.settle(1500);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(asked(from, CHANGE));
        assertEquals("carolpass1", carol.password);
    }

    @Test
    public void refusedChangeToastsAndAFailedRequestDoesNotCrash() throws Exception {
        Activity screen = open(R.id.settings_password_row);
        String token = HoneyShareApplication.mAuthToken;
        // A wrong current password is refused by the server; only the toast's prefix is checked,
        // since more text may follow it.
        fill(screen, "wrongpass1", "newpassw0rd", "newpassw0rd");
        Host.settle(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(screen.getString(R.string.password_change_failed)));
        assertEquals("carolpass1", carol.password);
        assertEquals(token, HoneyShareApplication.mAuthToken);

        int toasts = ShadowToast.shownToastCount();
        // With the server unreachable, no toast is shown, the typed new password stays in its
        // field and the token is unchanged.
        unreachable(() -> fill(screen, "carolpass1", "newpassw0rd", "newpassw0rd"));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("newpassw0rd", ((EditText) screen.findViewById(R.id.new_password)).getText().toString());
        assertEquals(token, HoneyShareApplication.mAuthToken);

        // An HTML page with status 200 in place of the server's answer gives exactly one failure
        // toast.
        portal(() -> fill(screen, "carolpass1", "newpassw0rd", "newpassw0rd"));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(screen.getString(R.string.password_change_failed)));
        assertEquals(token, HoneyShareApplication.mAuthToken);
    }

    @Test
    public void oneTimePasswordIsShownAndAFailedRequestKeepsIt() throws Exception {
        Activity screen = open(R.id.settings_otp_row);
        TextView otp = screen.findViewById(R.id.otp_num);
        screen.findViewById(R.id.generate_otp_btn).performClick();
        // Waits until the shown code equals the server's one-time password for Carol's user code;
        // the null check keeps otp from being asked before the code is known.
        Host.settle(() -> carol.userCode != null && otp.getText().toString().equals(server.otp(carol.userCode)), 10000);
        String shown = otp.getText().toString();
        assertEquals(6, shown.length());

        // Failed requests, unreachable or answered by the portal, must leave the shown code in
        // place.
        unreachable(() -> screen.findViewById(R.id.generate_otp_btn).performClick());
        assertEquals(shown, otp.getText().toString());
        portal(() -> screen.findViewById(R.id.generate_otp_btn).performClick());
        assertEquals(shown, otp.getText().toString());
    }

    /** Carol signed in and past the setup, on the part of her settings that the row opens. */
    private Activity open(int row) throws Exception {
        Host.signIn("carol@honeyshare.example", "carolpass1");
        Host.launch(LauncherActivity.class);
        // On this first launch the launcher starts the welcome screen; up to 15000 is allowed for
        // it.
        assertEquals(WelcomeActivity.class.getName(), Host.nextStarted(15000).getComponent().getClassName());
        // Waits until the SOS and downline data are saved before the flag is cleared and settings
        // opened.
        Host.settle(() -> SOS.load(app) != null && Downlines.load(app) != null, 10000);
        HoneyShareApplication.setIsFirstTime(false);
        Host.launch(SettingsActivity.class).findViewById(row).performClick();
        return Host.follow(Host.nextStarted(1000));
    }

    private static void fill(Activity screen, String current, String password, String retyped) {
        ((EditText) screen.findViewById(R.id.current_password)).setText(current);
        ((EditText) screen.findViewById(R.id.new_password)).setText(password);
        ((EditText) screen.findViewById(R.id.retype_new_password)).setText(retyped);
        screen.findViewById(R.id.save_password_btn).performClick();
    }

    /**
     * Searches only log entries from index from onward; the subList view is read while holding the
     * server's monitor.
     */
    private boolean asked(int from, String request) {
        synchronized (server) {
            return server.requests.subList(from, server.requests.size()).contains(request);
        }
    }

    /** Runs the step while the server cannot be reached (a port nothing listens on), and lets its request fail. */
    private static void unreachable(Runnable step) throws IOException {
        String port = System.getProperty("honeyshare.server.port");
        // Port 0 lets the system pick a free port; the socket closes when the try block ends, so
        // that port is unbound while the step runs.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("honeyshare.server.port", String.valueOf(closed.getLocalPort()));
        }
        try {
            step.run();
            // Lets the failing request end before the port property is restored in the finally
            // block.
            Host.settle(1500);
        } finally {
            System.setProperty("honeyshare.server.port", port);
        }
    }

    /** Runs the step while a network's captive portal answers every request with its sign-in page, and lets its request end. */
    static void portal(Runnable step) throws IOException {
        // Binds to loopback on a system-chosen port with the default backlog.
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html><body>Sign in to use this Wi-Fi</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // A 200 status with the page length, so the client sees a successful answer whose body
            // is HTML.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        String port = System.getProperty("honeyshare.server.port");
        System.setProperty("honeyshare.server.port", String.valueOf(portal.getAddress().getPort()));
        try {
            step.run();
            Host.settle(1500);
        } finally {
            System.setProperty("honeyshare.server.port", port);
            // Stops the portal at once, without waiting for open exchanges to finish.
            portal.stop(0);
        }
    }
}
