// Stand-in for the Weibo SDK's SsoHandler: no client app or service here; authorize() at once hands the
// listener a session-valid token valid for one day.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;

public class SsoHandler {
    private static final long ONE_DAY = 24L * 60 * 60 * 1000;

    public SsoHandler(Activity activity) {
    }

    public void authorize(WbAuthListener listener) {
        listener.onSuccess(new Oauth2AccessToken("stand-in-uid", "stand-in-token", "stand-in-refresh",
                System.currentTimeMillis() + ONE_DAY));
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
