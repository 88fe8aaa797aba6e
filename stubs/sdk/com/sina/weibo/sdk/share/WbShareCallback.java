// Stand-in for the Weibo SDK's WbShareCallback: no client app or service here; WbShareHandler.doResultIntent calls it.
package com.sina.weibo.sdk.share;

public interface WbShareCallback {
    void onWbShareSuccess();

    void onWbShareCancel();

    void onWbShareFail();
}
