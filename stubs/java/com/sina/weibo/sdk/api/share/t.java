// Stands in for the Weibo SDK's share factory (obfuscated name as the app uses it); a() creates the share API.
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class t {
    public static g a(Context context, String appKey) {
        return new g(appKey);
    }
}
