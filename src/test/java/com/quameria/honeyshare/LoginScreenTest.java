/*
 * Robolectric tests that drive the login activity through its views against the test server, then
 * check the field error, the server's request log, the account store and whether the screen
 * finishes. Each test starts from Host.setUp and a freshly launched HSLoginActivity, and tearDown
 * resets Host and logs the Facebook SDK out. requests counts logged server requests by path
 * suffix, so a test reads it before a click and compares it afterwards. The Facebook test stands
 * in for the SDK's FacebookActivity by building its login result through reflection on non-public
 * SDK classes, so it depends on their internal names and extra keys.
 */
package com.quameria.honeyshare;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginManager;
import com.quameria.honeyshare.data.authentication.HSAuthService;
import com.quameria.honeyshare.data.authentication.HSLoginActivity;
import com.quameria.honeyshare.utils.InternalWebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The login screen's refusals, its forgotten-password links and its Facebook button. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    /**
     * The activity under test, launched anew by setUp before every test.
     */
    private HSLoginActivity screen;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        screen = Host.launch(HSLoginActivity.class);
    }

    @After
    public void tearDown() {
        Host.tearDown();
        LoginManager.getInstance().logOut();   // the SDK keeps its current token in a static
    }

    @Test
    public void wrongPasswordShowsErrorAndAddsNoAccount() {
        EditText password = emailLogin("alice@honeyshare.example", "wrongpass1");
        // Counted before the click, so the assertion below proves exactly one new loginMobile
        // request, whatever setup sent before.
        int logins = requests("loginMobile");
        screen.findViewById(R.id.email_login).performClick();
        // The login answer arrives asynchronously, so the test waits until the password field
        // carries an error or the limit of 10000 passes.
        Host.settle(() -> password.getError() != null, 10000);

        assertEquals(screen.getString(R.string.incorrect_password), password.getError().toString());
        assertEquals(logins + 1, requests("loginMobile"));
        // A refused login must leave no account of the app's type in the account store.
        assertNull(HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE));
        assertEquals(false, screen.isFinishing());
    }

    @Test
    public void shortPasswordIsRefusedBeforeAnyRequest() {
        // alice12 has seven characters, so the screen refuses it locally with the same
        // incorrect-password message and no request is made.
        EditText password = emailLogin("alice@honeyshare.example", "alice12");
        int logins = requests("loginMobile");
        screen.findViewById(R.id.email_login).performClick();
        // A fixed wait rather than a condition, because the test checks that nothing happens and
        // there is no state to wait for.
        Host.settle(500);

        assertEquals(screen.getString(R.string.incorrect_password), password.getError().toString());
        assertEquals(logins, requests("loginMobile"));
        assertNull(HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE));
    }

    @Test
    public void emailForgotPasswordOpensResetPage() {
        // Switches to the email form first, since the forgot-password link clicked next belongs to
        // it.
        screen.findViewById(R.id.email_login_btn).performClick();
        screen.findViewById(R.id.email_forget_password).performClick();
        // Waits up to 1000 for the next activity the screen starts.
        Intent page = Host.nextStarted(1000);
        assertEquals(InternalWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.login-service.example/HoneyShare/forgotPasswordPage", page.getDataString());
    }

    @Test
    public void mobileForgotPasswordSendsResetForPrefixAndNumber() {
        screen.findViewById(R.id.mobile_login_btn).performClick();
        ((Spinner) screen.findViewById(R.id.region_spinner)).setSelection(4);   // Singapore +65
        // The prefix label follows the spinner asynchronously, so the test waits for +65 before
        // relying on it.
        Host.settle(() -> ((TextView) screen.findViewById(R.id.region_num)).getText().toString().equals("+65"), 2000);
        // Clears the last reset number the server recorded, so the empty-number check below cannot
        // pass or fail on a leftover value.
        Host.server.state().lastResetPhone = null;

        // an empty number does nothing
        screen.findViewById(R.id.mobile_forget_password).performClick();
        Host.settle(500);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(Host.server.state().lastResetPhone());

        ((EditText) screen.findViewById(R.id.mobile_edittext)).setText("91234567");
        screen.findViewById(R.id.mobile_forget_password).performClick();
        // The dialog is checked straight after the click, while the reset request is still
        // running.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(true, dialog.isShowing());
        Host.settle(() -> Host.server.state().lastResetPhone() != null, 10000);
        // The prefix and number are joined without a separator: +65 and 91234567 give +6591234567.
        assertEquals("+6591234567", Host.server.state().lastResetPhone());
    }

    /**
     * Facebook's service cannot be reached: the SDK's FacebookActivity is played by answering it
     * with the token result it would give, so LoginManager calls the screen's callback.
     */
    @Test
    public void facebookButtonLogsInThroughLoginManager() throws Exception {
        screen.findViewById(R.id.fb_login_btn).performClick();
        // The button starts FacebookActivity for a result; its intent carries the SDK's login
        // request parcel under the LoginFragment bundle key.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        assertEquals(new HashSet<>(Arrays.asList("public_profile", "user_friends")), call(request, "getPermissions"));

        String fbId = "100200300400500";
        // The application id and permissions are copied from the request, so the token matches
        // what that request asked for.
        AccessToken token = new AccessToken("FbAccessToken42", (String) call(request, "getApplicationId"), fbId,
                (Collection<String>) call(request, "getPermissions"), null, AccessTokenSource.WEB_VIEW, null, new Date(), null);
        // createTokenResult is not public, so it is looked up by reflection, made accessible and
        // invoked statically with a null target.
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        Bundle answer = new Bundle();
        answer.putParcelable("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token));
        // Returns the result as if FacebookActivity had ended with RESULT_OK, which hands it to
        // LoginManager and on to the screen's callback.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtras(answer));
        Host.settle(screen::isFinishing, 10000);

        Account account = HSAuthService.GetAccount(HSLoginActivity.ACCOUNT_TYPE);
        // The account is named after the Facebook id, its password holds the Facebook access
        // token, and the auth token the server issued maps back to the same id.
        assertEquals(fbId, account.name);
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        assertEquals("FbAccessToken42", am.getPassword(account));
        assertEquals(fbId, Host.server.state().byToken(am.peekAuthToken(account, HSLoginActivity.ACCOUNT_TYPE)).fbId);
        // The default 0 makes this fail if a Facebook login never wrote LoginPlatform.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("LoginPlatform", 0));
    }

    /**
     * Opens the email form and fills both fields without pressing login, returning the password
     * field so the caller can read its error.
     */
    private EditText emailLogin(String email, String password) {
        screen.findViewById(R.id.email_login_btn).performClick();
        ((EditText) screen.findViewById(R.id.email_edittext)).setText(email);
        EditText field = screen.findViewById(R.id.email_password_edittext);
        field.setText(password);
        return field;
    }

    /**
     * Holds the state object's monitor for the whole stream over its request log, matching entries
     * that end with /HoneyShare/ and the name.
     */
    static int requests(String name) {
        synchronized (Host.server.state()) {
            return (int) Host.server.state().requests.stream().filter(r -> r.endsWith("/HoneyShare/" + name)).count();
        }
    }

    /**
     * Invokes a no-argument method by name, even a non-public one; getDeclaredMethod looks only at
     * the target's own class, not its superclasses.
     */
    private static Object call(Object target, String method) throws Exception {
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }
}
