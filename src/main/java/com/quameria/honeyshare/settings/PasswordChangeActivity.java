/*
 * Lets the user change their password. The save button checks the three fields, and when they
 * pass, RequestPassword serializes a passwordRequest with Gson and sends it to the backend's
 * changePassword call. On a successful reply the returned token replaces the stored auth token
 * both in the first account of the app's type and in HoneyShareApplication.mAuthToken, and all
 * three fields are cleared.
 */
package com.quameria.honeyshare.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.R;
import com.quameria.honeyshare.data.authentication.HSLoginActivity;
import com.quameria.honeyshare.data.communications.DataHandler;

public class PasswordChangeActivity extends AppCompatActivity {

    private static String TAG = "PasswordChangeActivity";

    /**
     * Request body that Gson serializes under these field names. The token and user code are read
     * from the application when the object is built, so they reflect the session at the moment of
     * sending.
     */
    class passwordRequest {
        public String userToken = HoneyShareApplication.mAuthToken;
        public String userCode  = HoneyShareApplication.user_profile.userCode;
        public String oldPassword;
        public String newPassword;

        public passwordRequest(String old, String newPass) {
            oldPassword = old;
            newPassword = newPass;
        }
    }
    /**
     * Reply body, of which only userToken is read.
     */
    class passwordResponse {
        public String userToken;
    }

    /**
     * Bound in functions(). onCreate attaches the click listener before binding them, which works
     * because the listener reads them only when tapped.
     */
    EditText newPassword;
    EditText retypeNewPassword;
    EditText currentPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.password_title);
        buttons();
        functions();
    }

    private void buttons(){
        // Touch feedback and click handling are separate listeners on the same button.
        findViewById(R.id.save_password_btn).setOnTouchListener(new SettingsActivity.YellowButtonTouchListener());
        findViewById(R.id.save_password_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order. A mismatch is reported first. The length check is
                // reached only when both fields match, so both are under 8 characters together. A
                // request is sent only with a non-empty current password, and an empty one is
                // ignored without a message.
                if(!newPassword.getText().toString().equals(retypeNewPassword.getText().toString())) {
                    Toast.makeText(getApplication(), getString(R.string.password_not_match), Toast.LENGTH_SHORT).show();
                }
                else if ((newPassword.getText().toString().length() < 8) && (retypeNewPassword.getText().toString().length() < 8)) {
                    Toast.makeText(getApplication(), getString(R.string.password_more_8), Toast.LENGTH_SHORT).show();
                }
                else if ((newPassword.getText().toString().equals(retypeNewPassword.getText().toString())) && !(currentPassword.getText().toString().equals(""))){
                    RequestPassword();
                }
            }
        });
    }

    private void functions(){
        newPassword = (EditText) findViewById(R.id.new_password);
        retypeNewPassword = (EditText) findViewById(R.id.retype_new_password);
        currentPassword = (EditText) findViewById(R.id.current_password);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    /**
     * Asynchronous: this method returns once the request is handed off, and the reply is handled
     * in the callback. Any exception while building or sending is only logged.
     */
    private void RequestPassword() {
        try {
            final Gson gson = new Gson();
            String json = gson.toJson(new passwordRequest(currentPassword.getText().toString(), newPassword.getText().toString()));
            Log.d(TAG,"Sending password change request");
            DataHandler.SendRequestToBackend("changePassword", json, new DataHandler.BackgroundCallback() {
                @Override
                public void backgroundCallback(String data) {
                    // An empty reply is dropped without any message to the user.
                    if (data.length() > 0) {
                        passwordResponse response = null;
                        try {
                            response = gson.fromJson(data, passwordResponse.class);
                        } catch (JsonSyntaxException e) {
                            Log.e(TAG, "Unreadable password change reply: " + e.getMessage());
                        }
                        // An unreadable reply or a missing token is treated as "-1". Any reply
                        // token containing "-1" counts as a failure and is shown in the toast.
                        String replyToken = response == null || response.userToken == null ? "-1" : response.userToken;
                        if (replyToken.contains("-1")) {
                            Toast.makeText(getApplication(), getString(R.string.password_change_failed) + " : " + replyToken, Toast.LENGTH_SHORT).show();
                        } else {
                            // Only the first account of the app's type gets the new token. If
                            // there is none, no toast appears, the fields keep their text and
                            // mAuthToken keeps the old token.
                            AccountManager mAccountManager = AccountManager.get(PasswordChangeActivity.this);
                            Account[] accounts = mAccountManager.getAccountsByType(HSLoginActivity.ACCOUNT_TYPE);
                            if (accounts != null && accounts.length != 0) {
                                Account account = accounts[0];
                                mAccountManager.setAuthToken(account, HSLoginActivity.ACCOUNT_TYPE, replyToken);
                                Toast.makeText(getApplication(), getString(R.string.password_changed), Toast.LENGTH_SHORT).show();
                                newPassword.setText("");
                                retypeNewPassword.setText("");
                                currentPassword.setText("");
                                // Later requests built from mAuthToken, including the next
                                // passwordRequest, carry this token.
                                HoneyShareApplication.mAuthToken = replyToken;
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e("password", e.getMessage());
        }
    }
}
