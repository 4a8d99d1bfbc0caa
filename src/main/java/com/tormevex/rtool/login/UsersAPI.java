/*
 * Wraps the Weibo SDK's users/show call: the constructor fixes the context, app key and token, and
 * each show call builds a fresh parameter set and hands it to the SDK's async runner.
 */
package com.tormevex.rtool.login;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/** Weibo open API for users: reads a user's profile with the signed-in token. */
public class UsersAPI {
    private static final String SHOW_URL = "https://api.weibo.com/2/users/show.json";

    private final Context context;
    private final String appKey;
    private final Oauth2AccessToken accessToken;

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        this.context = context;
        this.appKey = appKey;
        this.accessToken = accessToken;
    }

    /**
     * Sends uid and the token's string as a GET; the answer arrives through the listener off this
     * call, so the token must be non-null by the time show runs.
     */
    public void show(long uid, RequestListener listener) {
        WeiboParameters params = new WeiboParameters(appKey);
        params.put("uid", uid);
        params.put("access_token", accessToken.getToken());
        new AsyncWeiboRunner(context).requestAsync(SHOW_URL, params, "GET", listener);
    }
}
