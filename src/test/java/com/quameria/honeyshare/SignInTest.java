package com.quameria.honeyshare;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.quameria.honeyshare.data.authentication.HSAuthService;
import com.quameria.honeyshare.data.authentication.HSLoginActivity;
import com.quameria.honeyshare.setup.IntroActivity;
import com.quameria.honeyshare.utils.LoadingActivity;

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

    @Test
    public void emailLoginFromIntroCreatesAccountAndRoutesOn() throws Exception {
        IntroActivity intro = Host.launch(IntroActivity.class);
        intro.findViewById(R.id.login_btn_intro).performClick();
        assertEquals(LoadingActivity.class.getName(), Host.nextStarted(1000).getComponent().getClassName());
        Intent login = Host.nextStarted(5000);
        assertEquals(HSLoginActivity.class.getName(), login.getComponent().getClassName());

        HSLoginActivity screen = (HSLoginActivity) Host.follow(login);
        screen.findViewById(R.id.email_login_btn).performClick();
        ((EditText) screen.findViewById(R.id.email_edittext)).setText("alice@honeyshare.example");
        ((EditText) screen.findViewById(R.id.email_password_edittext)).setText("alicepass1");
        screen.findViewById(R.id.email_login).performClick();

        assertEquals(LauncherActivity.class.getName(), Host.nextStarted(10000).getComponent().getClassName());
        Account account = HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE);
        assertNotNull(account);
        assertEquals("alice@honeyshare.example", account.name);
        String token = AccountManager.get(RuntimeEnvironment.getApplication()).peekAuthToken(account, HSLoginActivity.ACCOUNT_TYPE);
        assertEquals(Host.server.state().byToken(token).userCode, "HS10000001");
        assertEquals("alice@honeyshare.example", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("EmailLoginName", ""));
    }
}
