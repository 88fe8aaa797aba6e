/*
 * Signs in through the app's own screens. The intro's login button leads through LoadingActivity
 * to HSLoginActivity, where the email or the mobile form is filled and submitted, and success
 * starts LauncherActivity. Each test then checks what the app kept: an AccountManager account
 * whose auth token the server state maps back to the right user code, and the login name saved in
 * the default shared preferences. Host.setUp and Host.tearDown surround each test.
 */
package com.quameria.honeyshare;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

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
import static org.junit.Assert.assertNotNull;

/** Signing in from the intro, through the authenticator and the login screen, against the server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void emailLoginFromIntroCreatesAccountAndRoutesOn() throws Exception {
        IntroActivity intro = Host.launch(IntroActivity.class);
        intro.findViewById(R.id.login_btn_intro).performClick();
        // LoadingActivity is started first, within 1 s, and the login screen follows within 5 s.
        assertEquals(LoadingActivity.class.getName(), Host.nextStarted(1000).getComponent().getClassName());
        Intent login = Host.nextStarted(5000);
        assertEquals(HSLoginActivity.class.getName(), login.getComponent().getClassName());

        HSLoginActivity screen = (HSLoginActivity) Host.follow(login);
        // The email button switches to the email form before its fields are filled.
        screen.findViewById(R.id.email_login_btn).performClick();
        ((EditText) screen.findViewById(R.id.email_edittext)).setText("alice@honeyshare.example");
        ((EditText) screen.findViewById(R.id.email_password_edittext)).setText("alicepass1");
        screen.findViewById(R.id.email_login).performClick();

        assertEquals(LauncherActivity.class.getName(), Host.nextStarted(10000).getComponent().getClassName());
        // GetAccount finds the account by the login activity's account type, and its name is the
        // email that was typed.
        Account account = HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE);
        assertNotNull(account);
        assertEquals("alice@honeyshare.example", account.name);
        // peekAuthToken reads only the token already cached on the account, and the server must
        // map that token to the user whose credentials were used.
        String token = AccountManager.get(RuntimeEnvironment.getApplication()).peekAuthToken(account, HSLoginActivity.ACCOUNT_TYPE);
        assertEquals(Host.server.state().byToken(token).userCode, "HS10000001");
        assertEquals("alice@honeyshare.example", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("EmailLoginName", ""));
    }

    @Test
    public void mobileLoginWithRegionSpinnerCreatesAccountAndRoutesOn() throws Exception {
        IntroActivity intro = Host.launch(IntroActivity.class);
        intro.findViewById(R.id.login_btn_intro).performClick();
        Host.nextStarted(1000);
        HSLoginActivity screen = (HSLoginActivity) Host.follow(Host.nextStarted(5000));
        // The mobile form is opened the same way before the region and the number are set.
        screen.findViewById(R.id.mobile_login_btn).performClick();
        Spinner region = (Spinner) screen.findViewById(R.id.region_spinner);
        region.setSelection(1);   // China +86
        // Each selection is awaited until region_num shows its prefix, so the last choice, +60, is
        // the one in force when the form is sent.
        Host.settle(() -> ((TextView) screen.findViewById(R.id.region_num)).getText().toString().equals("+86"), 2000);
        region.setSelection(0);   // Malaysia +60
        Host.settle(() -> ((TextView) screen.findViewById(R.id.region_num)).getText().toString().equals("+60"), 2000);
        ((EditText) screen.findViewById(R.id.mobile_edittext)).setText("123456789");
        ((EditText) screen.findViewById(R.id.mobile_password_edittext)).setText("bobpassw0rd");
        screen.findViewById(R.id.mobile_login).performClick();

        assertEquals(LauncherActivity.class.getName(), Host.nextStarted(10000).getComponent().getClassName());
        Account account = HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE);
        // The account name is the prefix followed by the number: "+60" and "123456789" give
        // "+60123456789".
        assertEquals("+60123456789", account.name);
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        assertEquals("+60123456789", am.getUserData(account, "UserID"));
        // The password is kept on the account exactly as typed.
        assertEquals("bobpassw0rd", am.getPassword(account));
        assertEquals("HS10000002", Host.server.state().byToken(am.peekAuthToken(account, HSLoginActivity.ACCOUNT_TYPE)).userCode);
        // the number and its prefix are remembered for the next login screen
        assertEquals("123456789+60", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("MobileLoginName", ""));
        // A fresh login screen reads that preference and fills the number field without its
        // prefix.
        HSLoginActivity again = Host.launch(HSLoginActivity.class);
        assertEquals("123456789", ((EditText) again.findViewById(R.id.mobile_edittext)).getText().toString());
    }
}
