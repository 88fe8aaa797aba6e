// Stand-in for the Weibo SDK's WbSdk: no client app or service here; install() only logs.
package com.sina.weibo.sdk;

import android.content.Context;
import android.util.Log;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {

    public static void install(Context context, AuthInfo authInfo) {
        Log.d("WbSdk", "install");
    }
}
