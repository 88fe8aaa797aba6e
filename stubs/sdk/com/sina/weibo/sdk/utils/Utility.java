// Stand-in for the Weibo SDK's Utility: no client app or service here; generateGUID() gives a random UUID.
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {

    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }
}
