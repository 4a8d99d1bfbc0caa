// Stands in for the Weibo SDK's share API handle (obfuscated name as the app uses it); d() registers the app.
package com.sina.weibo.sdk.api.share;

public class g {
    public final String appKey;
    public boolean registered;

    g(String appKey) {
        this.appKey = appKey;
    }

    public boolean d() {
        registered = appKey != null;
        return registered;
    }
}
