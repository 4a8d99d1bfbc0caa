package com.tormevex.rtool.login;

/** Weibo application settings used by the Weibo sign-in and share. */
public class LoginConsts {
    public static final String WEIBO_APP_KEY = "1000000001";
    public static final String WEIBO_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
}
