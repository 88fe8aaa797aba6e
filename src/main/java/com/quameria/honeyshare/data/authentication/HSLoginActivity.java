/*
 * Runs the sign-in screen, where a user logs in by mobile number, email or Facebook; on success it
 * registers an Android account holding the backend token and then finishes. A ViewFlipper holds
 * three pages (chooser, mobile form and email form), indexed by the page enum. The chooser buttons
 * switch pages and show a colored action bar, and back returns to the chooser. The mobile and
 * email submit buttons point mNumberView, mPasswordView and prefix at the active form, then call
 * attemptLogin, which sends the credentials through HSData.login. The Facebook path gets its
 * result through onActivityResult and callbackManager, then follows the same account-creation
 * steps using the Facebook id and token.
 */
package com.quameria.honeyshare.data.authentication;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.data.communications.DataHandler;
import com.quameria.honeyshare.data.communications.HSData;
import com.quameria.honeyshare.utils.InternalWebActivity;

import java.util.Arrays;

public class HSLoginActivity extends AccountAuthenticatorActivity {
    /**
     * Resolved once from the application context when the class loads; it is the type of every
     * Account this screen creates and also the auth token type.
     */
    public static final String ACCOUNT_TYPE = HoneyShareApplication.getContext().getString(R.string.account_type);
    public static final String TAG = "HSLoginActivity";
    /**
     * These point at the input fields of whichever form was last submitted; each submit handler
     * reassigns them before calling attemptLogin, which reads them.
     */
    private EditText mNumberView;
    private EditText mPasswordView;
    /**
     * Country calling code put in front of the typed number to form the login id; it is empty for
     * email logins, so the typed address is used unchanged.
     */
    private String prefix = "";
    private View mLoginFormView;
    private ViewFlipper mViewFlipper;
    /**
     * Set only after a successful Facebook login; fbId becomes the account name and fbToken is
     * stored as the account password.
     */
    private AccessToken fbAccessToken;
    private String fbToken;
    private String fbId;
    /**
     * Created at the end of onCreate and given every activity result in onActivityResult, which is
     * how the Facebook login outcome reaches the callback registered there.
     */
    private CallbackManager callbackManager;

    private ActionBar actionBar;

    private boolean loggedInWithFB = false;
    /**
     * Tracks which flipper page is shown; attemptLogin uses it to decide whether the saved login
     * name is a mobile number or an email.
     */
    private page currentPage = page.Chooser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws; this
        // way the action bar exists when it is fetched below.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_login);
        // A missing action bar is only logged; later code checks actionBar for null before using
        // it.
        try {
            actionBar = this.getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.login_btn_lbl));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        mViewFlipper = (ViewFlipper) findViewById(R.id.login_flipper);
        // The order in which children are added must match the page enum values (chooser 0, mobile
        // 1, email 2), because setDisplayedChild is called with page().
        mViewFlipper.addView(View.inflate(this, R.layout.activity_login_chooser, null));
        mViewFlipper.addView(View.inflate(this, R.layout.login_with_mobile, null));
        mViewFlipper.addView(View.inflate(this, R.layout.login_with_email, null));
        mViewFlipper.setDisplayedChild(currentPage.page());
        // The chooser page shows no action bar; the Mobile and Email buttons show it again with
        // their own color and title.
        if (actionBar != null) {
            actionBar.hide();
        }


        EditText mobileEdit = (EditText) mViewFlipper.findViewById(R.id.mobile_edittext);
        EditText mobilePasswordEdit = (EditText) mViewFlipper.findViewById(R.id.mobile_password_edittext);

        EditText emailEdit = (EditText) mViewFlipper.findViewById(R.id.email_edittext);
        EditText emailPasswordEdit = (EditText) mViewFlipper.findViewById(R.id.email_password_edittext);

        // Gives each password field the same typeface as its matching id field, so both inputs of
        // a form look alike.
        mobilePasswordEdit.setTypeface(mobileEdit.getTypeface());
        emailPasswordEdit.setTypeface(emailEdit.getTypeface());

        // Prefills the email field with the address saved after the last successful email login,
        // or leaves it empty.
        emailEdit.setText(PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext()).getString("EmailLoginName", ""));
        String mNum = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext()).getString("MobileLoginName", "");
        // The saved mobile login is the number followed by the calling code, as written in
        // attemptLogin. For example, "91234567+65" gives prefix "+65" and puts "91234567" in the
        // field.
        if (mNum.length() > 0) {
            prefix = mNum.substring(mNum.indexOf("+"));
            mobileEdit.setText(mNum.substring(0, mNum.indexOf(prefix)));
        }
        Spinner region = (Spinner) findViewById(R.id.region_spinner);
        // The adapter and the prefix lookup below read the same country_code array, so their
        // positions line up.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, getResources().getStringArray(R.array.country_code));
        region.setAdapter(spinnerArrayAdapter);
        region.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each entry holds two space-separated parts. The spinner's own view keeps the
                // first part and the region_num label gets the second, so an entry like "XX +65"
                // shows "XX" and sets the label to "+65", which the mobile handlers later read as
                // the prefix.
                if (view != null && ((TextView) view).getText() != null) {
                    String[] regionPart = ((TextView) view).getText().toString().split(" ");
                    ((TextView) view).setText(regionPart[0].trim());
                    ((TextView) findViewById(R.id.region_num)).setText(regionPart[1].trim());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Selects the first entry that contains the restored prefix. When no mobile number was
        // saved, the prefix is empty, every entry contains it, and the first entry is chosen.
        String[] items = getResources().getStringArray(R.array.country_code);
        for (int pos = 0; pos < items.length; pos++) {
            if (items[pos].contains(prefix)) {
                region.setSelection(pos);
                break;
            }
        }


        // The touch listener only restyles the button and returns false, so this click listener
        // still runs.
        findViewById(R.id.mobile_login_btn).setOnTouchListener(new phone_touch());
        findViewById(R.id.mobile_login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembered so that attemptLogin saves the login under the mobile key.
                currentPage = page.Mobile;
                mViewFlipper.setDisplayedChild(currentPage.page());
                if (actionBar != null) {
                    actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e37340")));
                    actionBar.setTitle(R.string.login_with_mobile_title);
                    actionBar.show();
                }
            }
        });
        findViewById(R.id.fb_login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the Facebook login; its result comes back through onActivityResult to the
                // callback registered at the end of onCreate.
                LoginManager.getInstance().logInWithReadPermissions(HSLoginActivity.this, Arrays.asList("public_profile", "user_friends"));
            }
        });
        findViewById(R.id.email_login_btn).setOnTouchListener(new email_touch());
        findViewById(R.id.email_login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPage = page.Email;
                mViewFlipper.setDisplayedChild(currentPage.page());
                if (actionBar != null) {
                    actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#57ace1")));
                    actionBar.setTitle(R.string.login_with_email_title);
                    actionBar.show();
                }
            }
        });
        //mobile
        findViewById(R.id.mobile_login).setOnTouchListener(new phone_touch());
        findViewById(R.id.mobile_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Binds the mobile fields and takes the calling code from the region label, so
                // attemptLogin builds the id as prefix plus number.
                mNumberView = (EditText) findViewById(R.id.mobile_edittext);
                mPasswordView = (EditText) findViewById(R.id.mobile_password_edittext);
                prefix = ((TextView) findViewById(R.id.region_num)).getText().toString().trim();
                attemptLogin();
            }
        });

        //email login
        findViewById(R.id.email_login).setOnTouchListener(new email_touch());
        findViewById(R.id.email_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNumberView = (EditText) findViewById(R.id.email_edittext);
                mPasswordView = (EditText) findViewById(R.id.email_password_edittext);
                // Clears any calling code left by the mobile form, so the email is used as the id
                // unchanged.
                prefix = "";
                attemptLogin();
            }
        });
        //email forget password
        findViewById(R.id.email_forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the reset page inside the app's own web activity rather than handing the
                // link to another app.
                Intent intent = new Intent(HSLoginActivity.this, InternalWebActivity.class);
                intent.setData(Uri.parse("https://www.login-service.example/HoneyShare/forgotPasswordPage"));
                startActivity(intent);
            }
        });
        //mobile forget password
        findViewById(R.id.mobile_forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the number and the calling code directly, because this button can be
                // pressed before the mobile submit has set them.
                mNumberView = (EditText) findViewById(R.id.mobile_edittext);
                String number = mNumberView.getText().toString();
                prefix = ((TextView) findViewById(R.id.region_num)).getText().toString().trim();
                // Nothing happens for an empty number. Otherwise the user is told at once and the
                // reset request is sent without waiting for the dialog to be dismissed.
                if (number.length() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(HSLoginActivity.this, R.style.MyDialogTheme);
                    builder.setTitle(R.string.app_name);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setMessage(R.string.mobile_forget_password_msg);
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Built by concatenation: prefix "+65" and number "91234567" give
                    // {"phoneNumber":"+6591234567"}. It is sent with a null callback, so no reply
                    // is handled here.
                    String request = "{\"phoneNumber\":\"" + prefix + number + "\"}";
                    DataHandler.SendRequestToBackend("mobileResetPassword", request, null);
                }
            }
        });
        //back button
        findViewById(R.id.back_login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back button shares the logic of the system back key.
                onBackPressed();
            }
        });
        //tnc
        findViewById(R.id.login_tnc_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW hands the terms link to whatever app on the device handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.login-service.example/tnc/tnc.html"));
                startActivity(intent);
            }
        });

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The Facebook user id becomes the account name and the Facebook access
                        // token is kept as the account password. Platform 1 marks a Facebook
                        // login, as opposed to the 0 set in attemptLogin.
                        fbAccessToken = loginResult.getAccessToken();
                        fbToken = fbAccessToken.getToken();
                        fbId = fbAccessToken.getUserId();
                        Log.e("FB id", fbId);
                        loggedInWithFB = true;
                        HoneyShareApplication.setLoginPlatform(1);
                        HSData.login(fbId, fbToken, new HSData.LoginCallbackInterface() {
                            @Override
                            public void loginCallback(HSData.LoginResponse loginResponse) {
                                // A null response or a user token of "-1" means the backend
                                // refused the login; the Facebook session is logged out so the
                                // next tap starts a fresh Facebook login.
                                if (loginResponse == null || loginResponse.userToken.equals("-1")) {
                                    Toast.makeText(HSLoginActivity.this, getString(R.string.fb_login_falled), Toast.LENGTH_LONG).show();
                                    LoginManager.getInstance().logOut();
                                } else {
                                    final Intent res = new Intent();
                                    String mAuthtoken = loginResponse.userToken;
                                    // Any casing of "y" marks a first-time user.
                                    HoneyShareApplication.setIsFirstTime(loginResponse.isFirstTime.toLowerCase().equals("y"));
                                    Bundle data = new Bundle();
                                    data.putString(AccountManager.KEY_ACCOUNT_NAME, fbId);
                                    data.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
                                    data.putString(AccountManager.KEY_AUTHTOKEN, mAuthtoken);
                                    data.putString(AccountManager.KEY_PASSWORD, fbToken);
                                    // Facebook logins have no phone number, so the Facebook id
                                    // fills that slot too.
                                    data.putString("PhoneNumber", fbId); // no phone number because they use fb

                                    // Create a bundle with the user data
                                    Bundle userData = new Bundle();
                                    userData.putString("UserID", fbId);
                                    data.putBundle(AccountManager.KEY_USERDATA, userData);

                                    res.putExtras(data);

                                    final Account account = new Account(fbId, ACCOUNT_TYPE);
                                    AccountManager mAccountManager = AccountManager.get(HSLoginActivity.this);
                                    // The token is saved and the activity returns only when
                                    // addAccountExplicitly creates a new account. When it returns
                                    // false, only a log line is written and the screen stays open.
                                    if (mAccountManager.addAccountExplicitly(account, fbToken, userData)) {
                                        Log.d(TAG, "Account added");
                                        mAccountManager.setAuthToken(account, ACCOUNT_TYPE, mAuthtoken);
                                        // setAccountAuthenticatorResult hands the bundle back to
                                        // the AccountManager request that opened this activity;
                                        // setResult gives the same data to a caller that used
                                        // startActivityForResult.
                                        setAccountAuthenticatorResult(data);
                                        setResult(RESULT_OK, res);
                                        finish();
                                    } else {
                                        Log.d(TAG, "Account NOT added");
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook SDK delivers its login result to the registered callback through this call;
        // callbackManager is set in onCreate before any result can arrive.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the password of the active form, then logs in through HSData.login. It needs
     * mNumberView, mPasswordView and prefix set by a submit handler first. On success it saves the
     * login name, marks the app logged in, creates or updates the account and finishes with
     * RESULT_OK; on failure it flags the password field.
     */
    private void attemptLogin() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
        // Cleared before the request, so the flag stays false unless the callback below reports
        // success.
        preferences.edit().putBoolean("loggedIn", false).apply();

        // Reset errors.
        mNumberView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        final String userId = prefix + mNumberView.getText().toString();
        final String password = mPasswordView.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.incorrect_password));
            focusView = mPasswordView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // Platform 0 marks a mobile or email login; the Facebook path sets 1.
            HoneyShareApplication.setLoginPlatform(0);
            HSData.login(userId, password, new HSData.LoginCallbackInterface() {
                @Override
                public void loginCallback(HSData.LoginResponse loginResponse) {
                    // A null response or a "-1" token counts as wrong credentials and leaves the
                    // screen open for another try.
                    if (loginResponse == null || loginResponse.userToken.equals("-1")) {
                        mPasswordView.setError(getString(R.string.incorrect_password));
                        mPasswordView.requestFocus();
                    } else {
                        final Intent res = new Intent();
                        String mAuthtoken = loginResponse.userToken;
                        HoneyShareApplication.setIsFirstTime(loginResponse.isFirstTime.toLowerCase().equals("y"));
                        Log.e("loginResponse", loginResponse.isFirstTime);
                        String user = userId;
                        String key = "EmailLoginName";
                        // Mobile logins are saved as number then prefix, so onCreate can split
                        // them at the "+": "+6591234567" with prefix "+65" becomes "91234567+65".
                        if (currentPage == page.Mobile) {
                            key = "MobileLoginName";
                            String num = userId.substring(prefix.length());
                            num += prefix;
                            user = num;
                        }
                        // Saved before the account step, so the id field is prefilled the next
                        // time this screen opens.
                        PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext()).edit().putString(key, user).apply();
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HoneyShareApplication.getContext());
                        preferences.edit().putBoolean("loggedIn", true).apply();
                        Bundle data = new Bundle();
                        data.putString(AccountManager.KEY_ACCOUNT_NAME, userId);
                        data.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
                        data.putString(AccountManager.KEY_AUTHTOKEN, mAuthtoken);
                        data.putString(AccountManager.KEY_PASSWORD, password);
                        data.putString("PhoneNumber", userId);

                        // Create a bundle with the user data
                        Bundle userData = new Bundle();
                        userData.putString("UserID", userId);
                        data.putBundle(AccountManager.KEY_USERDATA, userData);

                        res.putExtras(data);

                        final Account account = new Account(userId, ACCOUNT_TYPE);
                        AccountManager mAccountManager = AccountManager.get(HSLoginActivity.this);
                        // Both branches end the same way. When the account cannot be added, for
                        // example because it already exists, its auth token is still replaced with
                        // the new one and the activity returns RESULT_OK.
                        if (mAccountManager.addAccountExplicitly(account, password, userData)) {
                            Log.d(TAG, "Account added");
                            mAccountManager.setAuthToken(account, ACCOUNT_TYPE, mAuthtoken);
                            setAccountAuthenticatorResult(data);
                            setResult(RESULT_OK, res);
                            finish();
                        } else {
                            Log.d(TAG, "Account NOT added");
                            mAccountManager.setAuthToken(account, ACCOUNT_TYPE, mAuthtoken);
                            setAccountAuthenticatorResult(data);
                            setResult(RESULT_OK, res);
                            finish();
                        }
                    }
                }
            });
        }
    }

    /**
     * The only local rule is a minimum of 8 characters: 7 fails and 8 passes.
     */
    private boolean isPasswordValid(String password) {
        return password.length() >= 8;
    }

    @Override
    public void onBackPressed() {
        // On the chooser, back finishes the loading activity the application holds a reference to,
        // clears that reference, and closes this screen. On a form page, back returns to the
        // chooser instead.
        if (mViewFlipper.getDisplayedChild() == 0) {
            // close the login page
            if (HoneyShareApplication.loadingActivity != null) {
                try {
                    HoneyShareApplication.loadingActivity.finish();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
                HoneyShareApplication.loadingActivity = null;
            }
            finish();
        } else {
            //back to the previous view
            mViewFlipper.setDisplayedChild(0);
        }
        // The action bar is hidden in both cases, to match the chooser page, which shows none.
        if (actionBar != null) {
            try {
                actionBar.hide();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        onBackPressed();
        return true;
    }

    /**
     * Maps each login page to its child index in the ViewFlipper; the values must follow the order
     * in which onCreate adds the pages.
     */
    public enum page {
        Chooser(0),
        Mobile(1),
        Email(2);

        int cPage = 0;

        page(int value) {
            cPage = value;
        }

        public int page() {
            return cPage;
        }

    }

    /**
     * Gives the mobile buttons a pressed look: black text on the down drawable on press, and white
     * text on the normal box on release or cancel. Both drawables are loaded on every touch event.
     * Returning false leaves the event to the view, so clicks still fire.
     */
    public class phone_touch implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            Drawable up = ContextCompat.getDrawable(HoneyShareApplication.getContext(), R.drawable.orange_wide_box);
            Drawable down = ContextCompat.getDrawable(HoneyShareApplication.getContext(), R.drawable.login_mobile_down);
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ((Button) view).setTextColor(Color.BLACK);
                    view.setBackground(down);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    ((Button) view).setTextColor(Color.WHITE);
                    view.setBackground(up);
                    break;
            }
            return false;
        }
    }

    /**
     * Gives the email buttons the same pressed effect, except that release restores a flat color
     * instead of a drawable. It also returns false, so the click listener runs.
     */
    public class email_touch implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            Drawable down = ContextCompat.getDrawable(HoneyShareApplication.getContext(), R.drawable.login_email_down);
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ((Button) view).setTextColor(Color.BLACK);
                    view.setBackground(down);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    ((Button) view).setTextColor(Color.WHITE);
                    view.setBackgroundColor(Color.parseColor("#57ace1"));
                    break;
            }
            return false;
        }
    }

}
