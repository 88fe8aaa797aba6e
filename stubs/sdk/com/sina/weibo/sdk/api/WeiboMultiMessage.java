// Stand-in for the Weibo SDK's WeiboMultiMessage: no client app or service here; it only holds the parts.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
