/*
 * Saves a Weibo OAuth2 token as four keys (user id, access token, refresh token and expiry time)
 * in one private preferences file, so every call writes to the same place.
 */
package com.quameria.honeyshare.sharing;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo token in its own SharedPreferences file.
 */
public class AccessTokenKeeper {
    private static final String PREFERENCES_NAME = "WeiboAccessToken";

    /**
     * Replaces whatever token was kept before.
     */
    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The four keys are always overwritten together; apply() updates the in-memory copy at
        // once and writes to disk in the background, and a null string from the token removes that
        // key.
        sp.edit()
                .putString("uid", token.getUid())
                .putString("access_token", token.getToken())
                .putString("refresh_token", token.getRefreshToken())
                .putLong("expires_time", token.getExpiresTime())
                .apply();
    }
}
