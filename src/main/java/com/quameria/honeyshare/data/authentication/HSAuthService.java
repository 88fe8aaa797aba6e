package com.quameria.honeyshare.data.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.data.communications.HSData;

/**
 * Exposes the app's account authenticator to AccountManager, which binds here for addAccount and
 * getAuthToken on HSLoginActivity.ACCOUNT_TYPE.
 */
public class HSAuthService extends Service {

    private HSAuthenticator mAuthenticator;

    /**
     * Returns the first account of the type, or null when there is none.
     */
    public static Account GetAccount(String type) {
        Account[] accounts = AccountManager.get(HoneyShareApplication.getContext()).getAccountsByType(type);
        if (accounts != null && accounts.length != 0)
            return accounts[0];
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new HSAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }

    /**
     * Serves every authTokenType from the token HSLoginActivity stores under ACCOUNT_TYPE. The
     * methods run on a binder thread, so the login in getAuthToken may block.
     */
    private static class HSAuthenticator extends AbstractAccountAuthenticator {

        private final Context mContext;

        public HSAuthenticator(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        /**
         * The login screen adds the account and reports back through the response it is given.
         */
        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
            return loginIntent(response);
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            throw new UnsupportedOperationException();
        }

        /**
         * Returns the stored token. With none, logs in again with the stored password and stores
         * the new token; if that fails too, the result asks for the login screen.
         */
        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            AccountManager am = AccountManager.get(mContext);
            String authToken = am.peekAuthToken(account, HSLoginActivity.ACCOUNT_TYPE);

            if (TextUtils.isEmpty(authToken)) {
                String password = am.getPassword(account);
                if (password != null) {
                    authToken = HSData.serviceLogin(account.name, password);
                    if (!TextUtils.isEmpty(authToken))
                        am.setAuthToken(account, HSLoginActivity.ACCOUNT_TYPE, authToken);
                }
            }

            if (!TextUtils.isEmpty(authToken)) {
                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                return result;
            }

            return loginIntent(response);
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }

        private Bundle loginIntent(AccountAuthenticatorResponse response) {
            Intent intent = new Intent(mContext, HSLoginActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }
    }
}
