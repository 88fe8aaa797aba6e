// Stand-in for the Tencent QQ SDK's UiError: no client app or service here; it only holds a message.
package com.tencent.tauth;

public class UiError {
    public String errorMessage;
}
