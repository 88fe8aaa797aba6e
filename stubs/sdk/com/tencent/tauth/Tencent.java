// Stand-in for the Tencent QQ SDK's Tencent: no client app or service here; login() and shareToQzone()
// complete at once, and there are no activity results to take. As the SDK's, createInstance gives the
// process one instance, whose session stays valid after a login.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import java.util.Collections;

public class Tencent {
    private static Tencent instance;
    private boolean sessionValid;

    public static Tencent createInstance(String appId, Context context) {
        if (instance == null) {
            instance = new Tencent();
        }
        return instance;
    }

    public boolean isSessionValid() {
        return sessionValid;
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        sessionValid = true;
        listener.onComplete(new JSONObject(Collections.singletonMap("ret", 0)));
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        Log.d("Tencent", "shareToQzone: " + params.getString("targetUrl"));
        listener.onComplete(new JSONObject(Collections.singletonMap("ret", 0)));
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
