// Stand-in for the Weibo SDK's TextObject: no client app or service here; it only holds the text.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
    public String title;
    public String actionUrl;
}
