// Stands in for the Weibo open API: users/show answers the test account's profile (settings rtool.weibo.uid,
// rtool.weibo.name) on the main thread; a call without a valid token or to another API answers an error.
package com.sina.weibo.sdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.exception.WeiboException;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class AsyncWeiboRunner {
    public AsyncWeiboRunner(Context context) {
    }

    public void requestAsync(String url, WeiboParameters params, String httpMethod, final RequestListener listener) {
        final String uid = params.values.get("uid");
        final boolean served = url.endsWith("/users/show.json") && !TextUtils.isEmpty(params.values.get("access_token"))
                && uid != null && uid.equals(System.getProperty("rtool.weibo.uid", "1000000001"));
        final String failure = "not served: " + url + " " + params.values;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!served) {
                    listener.onWeiboException(new WeiboException(failure));
                    return;
                }
                Map<String, Object> m = new HashMap<String, Object>();
                m.put("id", Long.parseLong(uid));
                m.put("idstr", uid);
                m.put("screen_name", System.getProperty("rtool.weibo.name", "微博测试用户"));
                m.put("profile_image_url", "http://tva1.sinaimg.cn/crop.0.0.180.180.50/" + uid + ".jpg");
                m.put("gender", "m");
                listener.onComplete(new JSONObject(m).toString());
            }
        });
    }
}
