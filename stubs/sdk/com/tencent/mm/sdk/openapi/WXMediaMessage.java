// Stand-in for the WeChat SDK's WXMediaMessage: no client app or service here; it only holds the message.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
    public String description;
    private WXTextObject mediaObject;

    public WXMediaMessage(WXTextObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
