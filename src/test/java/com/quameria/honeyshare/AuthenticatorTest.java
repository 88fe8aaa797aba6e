/*
 * Robolectric tests of the account authenticator's token path as the intro's login button drives
 * it. setUp signs alice in through Host and keeps her account and the token stored then.
 * loginFromIntro presses the button, checks that the loading screen starts at once, then waits for
 * what follows it: the launcher when a token is stored or renewed with the stored password, or the
 * login screen when that password is refused.
 */
package com.quameria.honeyshare;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.quameria.honeyshare.data.authentication.HSAuthService;
import com.quameria.honeyshare.data.authentication.HSLoginActivity;
import com.quameria.honeyshare.setup.IntroActivity;
import com.quameria.honeyshare.utils.LoadingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * HSAuthService's getAuthToken, asked for a token by the intro's login button when an account
 * exists: the stored token, a new login with the stored password, or the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {

    private AccountManager am;
    private Account account;
    /**
     * The token stored when setUp signed in.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Host.signIn("alice@honeyshare.example", "alicepass1");
        am = AccountManager.get(RuntimeEnvironment.getApplication());
        account = HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE);
        token = am.peekAuthToken(account, HSLoginActivity.ACCOUNT_TYPE);
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void storedTokenIsReturnedWithoutLogin() {
        // The loginMobile request count must not change, so the stored token is used without
        // asking the server.
        int logins = LoginScreenTest.requests("loginMobile");
        assertEquals(LauncherActivity.class.getName(), loginFromIntro().getComponent().getClassName());
        assertEquals(token, HoneyShareApplication.mAuthToken);
        assertEquals(logins, LoginScreenTest.requests("loginMobile"));
    }

    @Test
    public void withoutTokenLogsInAgainWithStoredPassword() {
        // Dropping the cached token makes the authenticator log in again with the stored password;
        // the new token differs, is stored, is set on the application, and the server maps it to
        // alice's user code.
        am.invalidateAuthToken(HSLoginActivity.ACCOUNT_TYPE, token);
        assertEquals(LauncherActivity.class.getName(), loginFromIntro().getComponent().getClassName());
        String renewed = am.peekAuthToken(account, HSLoginActivity.ACCOUNT_TYPE);
        assertNotNull(renewed);
        assertNotEquals(token, renewed);
        assertEquals(renewed, HoneyShareApplication.mAuthToken);
        assertEquals("HS10000001", Host.server.state().byToken(renewed).userCode);
    }

    @Test
    public void wrongStoredPasswordAsksForTheLoginScreen() {
        am.invalidateAuthToken(HSLoginActivity.ACCOUNT_TYPE, token);
        // The stored password is now refused, so the result is the login screen, carrying the
        // authenticator response it answers through.
        am.setPassword(account, "notalicepass");
        Intent login = loginFromIntro();
        assertEquals(HSLoginActivity.class.getName(), login.getComponent().getClassName());
        assertNotNull(login.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
    }

    /** Presses the intro's login button; returns what is started after the loading screen. */
    private static Intent loginFromIntro() {
        IntroActivity intro = Host.launch(IntroActivity.class);
        intro.findViewById(R.id.login_btn_intro).performClick();
        // started at once, before the looper runs the token's answer
        assertEquals(LoadingActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        // What the token's answer starts, taken within 10000 ms.
        return Host.nextStarted(10000);
    }
}
