// Stand-in for the WeChat SDK's SendMessageToWX: no client app or service here; Req only holds the message.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    public static class Req {
        public String transaction;
        public WXMediaMessage message;
    }
}
