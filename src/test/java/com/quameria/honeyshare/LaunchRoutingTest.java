/*
 * After setUp signs alice in, each test runs LauncherActivity against the server state held by
 * Host.server and checks where the next started intent leads, together with what the app saved.
 * The tests change the account token, the first-time flag or the server's tokens beforehand to
 * reach the welcome, dashboard and intro routes, and one test reaches a silent re-login. Server
 * request counts from LoginScreenTest.requests show which calls the launch made.
 */
package com.quameria.honeyshare;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.quameria.honeyshare.data.authentication.HSAuthService;
import com.quameria.honeyshare.data.authentication.HSLoginActivity;
import com.quameria.honeyshare.data.types.UserProfile;
import com.quameria.honeyshare.data.types.Wallet;
import com.quameria.honeyshare.setup.IntroActivity;
import com.quameria.honeyshare.setup.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** LauncherActivity's routing of a signed-in account, against the server. */
@RunWith(RobolectricTestRunner.class)
public class LaunchRoutingTest {

    private Context app;
    private AccountManager am;
    private Account account;
    private String token;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        // The account and token fields below depend on this sign-in having stored an account and
        // its token.
        Host.signIn("alice@honeyshare.example", "alicepass1");
        am = AccountManager.get(app);
        account = HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE);
        // peekAuthToken reads the cached token without asking the authenticator; the
        // token-rejection test removes this one from the server.
        token = am.peekAuthToken(account, HSLoginActivity.ACCOUNT_TYPE);
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void firstLoginGoesToWelcomeWithProfileSaved() {
        Intent welcome = launch();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue(welcome.getBooleanExtra("welcome", false));
        assertEquals("alice@honeyshare.example", UserProfile.load(app).emailAddress);
        // The first-time flag stays set after the welcome route, unlike the returning-user test,
        // which clears it by hand.
        assertTrue(HoneyShareApplication.getIsFirstTime());
    }

    @Test
    public void returningUserGoesToDashboardWithWalletInChosenCurrency() {
        // The first launch saves the profile; clearing the first-time flag then sends the second
        // launch to the dashboard.
        launch();                                      // the first login saves the profile
        HoneyShareApplication.setIsFirstTime(false);   // as the setup's last page does
        HoneyShareApplication.setCurrency("myr");
        // Without the saved wallet file, the wallet checked below must have been fetched from the
        // server during this launch.
        app.deleteFile("Wallet.obj");
        // The baseline count of profile requests, so the later wait can tell that a new request
        // was made.
        int profiles = LoginScreenTest.requests("mobileGetProfileDetail");

        assertEquals(DashboardActivity.class.getName(), launch().getComponent().getClassName());
        Wallet wallet = Wallet.load(app);
        assertEquals("myr", wallet.currency);
        double rate = Host.server.state().rates.get("myr");
        // The expected cash is the user's server cash times the myr rate, formatted to two
        // decimals with Locale.ROOT; for example cash 100 at rate 4.5 gives "450.00".
        assertEquals(String.format(Locale.ROOT, "%.2f", Host.server.state().users.get("HS10000001").cash * rate), wallet.cashWallet);
        // The profile refresh is awaited only after the dashboard has started, up to 5000, by
        // waiting for the profile request count to rise.
        Host.settle(() -> LoginScreenTest.requests("mobileGetProfileDetail") > profiles, 5000);
        assertEquals("alice@honeyshare.example", UserProfile.load(app).emailAddress);
    }

    @Test
    public void tokenRejectedByServerRemovesAccountAndShowsIntro() {
        // The removal runs while holding the state object's monitor, so it cannot interleave with
        // other code that locks the state.
        synchronized (Host.server.state()) {
            Host.server.state().tokens.remove(token);   // e.g. signed out elsewhere
        }
        assertEquals(IntroActivity.class.getName(), launch().getComponent().getClassName());
        // A rejected token removes the account itself from the device, not just its token.
        assertNull(HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE));
    }

    @Test
    public void emptyCachedTokenLogsInAgainSilently() {
        // An empty cached token must trigger exactly one new loginMobile call; the resulting token
        // differs from the old one yet maps to the same user code.
        am.setAuthToken(account, HSLoginActivity.ACCOUNT_TYPE, "");
        int logins = LoginScreenTest.requests("loginMobile");

        assertEquals(WelcomeActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals(logins + 1, LoginScreenTest.requests("loginMobile"));
        assertNotEquals(token, HoneyShareApplication.mAuthToken);
        assertEquals("HS10000001", Host.server.state().byToken(HoneyShareApplication.mAuthToken).userCode);
    }

    /**
     * Launches the launcher and returns the next activity it starts, waiting long enough to cover
     * the splash.
     */
    private static Intent launch() {
        Host.launch(LauncherActivity.class);
        return Host.nextStarted(15000);
    }
}
