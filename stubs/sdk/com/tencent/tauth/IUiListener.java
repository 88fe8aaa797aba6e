// Stand-in for the Tencent QQ SDK's IUiListener: no client app or service here; Tencent calls onComplete.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
