// Stand-in for the WeChat SDK's WXTextObject: no client app or service here; it only holds the text.
package com.tencent.mm.sdk.openapi;

public class WXTextObject {
    public String text;
}
