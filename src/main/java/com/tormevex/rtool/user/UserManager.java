package com.tormevex.rtool.user;

import android.text.TextUtils;

import com.tormevex.rtool.GsonHolder;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.common.dta.IHttpJsonConvert;
import com.tormevex.rtool.common.dta.SuperDataMan;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user, kept in prefs, and the server login that opens the session.
 */
public class UserManager extends SuperDataMan {
    private static final String KEY = "current_user";
    private static final String LOGIN_URL = "http://api.example/dushuapi/api.s?h=UserLoginHandler";
    private static UserManager instance;
    private User user;
    private String userJson;

    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    /** The user kept in prefs (parsed again only when the kept JSON changed), or null. */
    public synchronized User getUser() {
        String json = getPref(KEY, "");
        if (!json.equals(userJson)) {
            userJson = json;
            user = TextUtils.isEmpty(json) ? null : GsonHolder.getInstance().getGson().fromJson(json, User.class);
        }
        return user;
    }

    /** Reloads the user kept in prefs, e.g. one signed in before a restart. */
    public synchronized void refresh() {
        userJson = null;
        getUser();
    }

    public synchronized void clear() {
        user = null;
        userJson = "";
        savePref(KEY, "");
    }

    /** QQ sign-in: the profile JSON from the QQ user info call. */
    public void login(String openId, JSONObject info, Object product) {
        login(openId, "qq", info.optString("nickname"), info.optString("figureurl_qq_2"), product);
    }

    /** Weibo sign-in: the user JSON from users/show. */
    public void login(String uid, String info, Object product) {
        JSONObject json;
        try {
            json = new JSONObject(info);
        } catch (Exception e) {
            json = new JSONObject();
        }
        login(uid, "weibo", json.optString("screen_name"), json.optString("profile_image_url"), product);
    }

    /** WeChat sign-in: the user JSON from sns/userinfo; false (nobody signed in) when it names no user. */
    public boolean loginWeixin(String info, Object product) {
        JSONObject json;
        try {
            json = new JSONObject(info);
        } catch (Exception e) {
            return false;
        }
        if (TextUtils.isEmpty(json.optString("openid"))) {
            return false;
        }
        login(json.optString("openid"), "weixin", json.optString("nickname"), json.optString("headimgurl"), product);
        return true;
    }

    private synchronized void login(String openId, String loginType, String nickname, String headImgUrl, Object product) {
        User u = new User();
        u.setOpenId(openId);
        u.setLoginType(loginType);
        u.setNickname(nickname);
        u.setHeadImgUrl(headImgUrl);
        u.product = product == null ? null : String.valueOf(product);
        user = u;
        save();
    }

    public synchronized void setSelfUserId(Long selfUserId) {
        if (getUser() != null && selfUserId != null) {
            user.setUserId(selfUserId);
            save();
        }
    }

    private void save() {
        userJson = GsonHolder.getInstance().getGson().toJson(user);
        savePref(KEY, userJson);
    }

    /** Opens the server session for the current user; answers a Map with an Integer "code" and "msg". */
    public void loginWith(HttpModuleHandleListener listener) {
        User u = getUser();
        if (u == null) {
            listener.onFail(null, "请先登录");
            return;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("openId", u.getOpenId()));
        params.add(new BasicNameValuePair("loginType", u.getLoginType()));
        params.add(new BasicNameValuePair("nickname", u.getNickname()));
        params.add(new BasicNameValuePair("headImgUrl", u.getHeadImgUrl()));
        params.add(new BasicNameValuePair("product", u.product));
        handle(LOGIN_URL, params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                Map map = GsonHolder.getInstance().getGson().fromJson(json, HashMap.class);
                Object code = map.get("code");
                if (code != null) {
                    map.put("code", (int) Double.parseDouble(String.valueOf(code)));
                }
                Object userId = map.get("userId");
                if (userId != null && Integer.valueOf(200).equals(map.get("code"))) {
                    setSelfUserId((long) Double.parseDouble(String.valueOf(userId)));
                }
                return map;
            }
        });
    }
}
