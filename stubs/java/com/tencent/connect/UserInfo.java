// Stands in for the QQ SDK's user-info call: answers the test account's profile (setting rtool.qq.nickname).
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    /**
     * Answers a fixed profile built from the token's app id and open id without any network
     * request, unlike the QQ SDK.
     */
    public void getUserInfo(IUiListener listener) {
        if (!token.isSessionValid()) {
            listener.onError(new UiError(100030, "token invalid", null));
            return;
        }
        String figure = "http://qzapp.qlogo.cn/qzapp/" + token.appId + "/" + token.openId + "/";
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("ret", 0);
        m.put("msg", "");
        m.put("nickname", System.getProperty("rtool.qq.nickname", "QQ测试用户"));
        m.put("gender", "男");
        m.put("figureurl", figure + "30");
        m.put("figureurl_1", figure + "50");
        m.put("figureurl_2", figure + "100");
        m.put("figureurl_qq_1", figure + "40");
        m.put("figureurl_qq_2", figure + "100");
        Tencent.answer(listener, new JSONObject(m));
    }
}
