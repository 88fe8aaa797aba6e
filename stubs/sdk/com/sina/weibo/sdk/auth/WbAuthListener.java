// Stand-in for the Weibo SDK's WbAuthListener: no client app or service here; SsoHandler calls onSuccess.
package com.sina.weibo.sdk.auth;

public interface WbAuthListener {
    void onSuccess(Oauth2AccessToken token);

    void cancel();

    void onFailure(WbConnectErrorMessage errorMessage);
}
