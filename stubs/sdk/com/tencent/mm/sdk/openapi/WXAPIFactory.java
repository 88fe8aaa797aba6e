// Stand-in for the WeChat SDK's WXAPIFactory: no client app or service here; the api it gives accepts
// registerApp and sendReq (which only logs) and returns true.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                Log.d("IWXAPI", "sendReq " + req.transaction);
                return true;
            }
        };
    }
}
