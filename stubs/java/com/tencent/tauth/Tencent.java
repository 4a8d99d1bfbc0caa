// Stands in for the QQ SDK entry point: sign-in answers as the test account of the settings
// rtool.qq.openid / rtool.qq.nickname; shares are kept in Tencent.shared and answered as sent.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tencent {
    public static final int REQUEST_LOGIN = 10100;
    public static final List<Bundle> shared = new ArrayList<Bundle>();

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    private static String testOpenId() {
        return System.getProperty("rtool.qq.openid", "QQTEST0001");
    }

    /**
     * Unlike the QQ SDK, no QQ app or sign-in page opens: the listener gets a fixed success,
     * posted to the main thread.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("ret", 0);
        m.put("openid", testOpenId());
        m.put("access_token", "TOKEN-" + testOpenId());
        m.put("expires_in", "7776000");
        answer(listener, new JSONObject(m));
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        shared.add(params);
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("ret", 0);
        answer(listener, new JSONObject(m));
    }

    /**
     * The QQ SDK hands the result to the listener here; this stub only reports whether the code is
     * REQUEST_LOGIN and never calls the listener.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return requestCode == REQUEST_LOGIN;
    }

    /** Delivers a result that came back in an Intent (extra "key_response", a JSON text). */
    public static void handleResultData(Intent data, IUiListener listener) {
        String response = data == null ? null : data.getStringExtra("key_response");
        if (response == null) {
            return;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage(), response));
        }
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.accessToken = accessToken;
        token.expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public void setOpenId(String openId) {
        token.openId = openId;
    }

    public String getOpenId() {
        return token.openId;
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public QQToken getQQToken() {
        return token;
    }

    public static void answer(final IUiListener listener, final Object response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }
}
