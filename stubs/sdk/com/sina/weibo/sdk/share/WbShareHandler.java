// Stand-in for the Weibo SDK's WbShareHandler: no client app or service here; shareMessage() posts nothing
// and sends the activity a result intent (single-top, so it arrives in onNewIntent) that doResultIntent
// turns into a WbShareCallback call.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    private static final String EXTRA_RESULT = "wb_share_result";
    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_CANCEL = 1;

    private Activity activity;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public void registerApp() {
    }

    public void shareMessage(WeiboMultiMessage message, boolean allInOne) {
        Log.d("WbShareHandler", "shareMessage: " + (message.textObject != null ? message.textObject.text : null));
        Intent result = new Intent(activity, activity.getClass());
        result.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        result.putExtra(EXTRA_RESULT, RESULT_SUCCESS);
        activity.startActivity(result);
    }

    public void doResultIntent(Intent intent, WbShareCallback callback) {
        if (intent == null || !intent.hasExtra(EXTRA_RESULT)) {
            return;
        }
        switch (intent.getIntExtra(EXTRA_RESULT, -1)) {
            case RESULT_SUCCESS:
                callback.onWbShareSuccess();
                break;
            case RESULT_CANCEL:
                callback.onWbShareCancel();
                break;
            default:
                callback.onWbShareFail();
        }
    }
}
