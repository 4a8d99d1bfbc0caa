// Stands in for the Weibo SDK's share API handle; registerApp registers the app.
package com.sina.weibo.sdk.api.share;

public class IWeiboShareAPI {
    public final String appKey;
    public boolean registered;

    IWeiboShareAPI(String appKey) {
        this.appKey = appKey;
    }

    public boolean registerApp() {
        registered = appKey != null;
        return registered;
    }
}
