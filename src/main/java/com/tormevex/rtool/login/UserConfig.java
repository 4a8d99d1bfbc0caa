package com.tormevex.rtool.login;

import com.tormevex.rtool.R;

/** Sign-in and share settings: the app's ids at QQ and WeChat, the QQ scope and the logo on the sign-in screen. */
public class UserConfig {
    public static final String QQ_APP_ID = "1100000001";
    public static final String QQ_SCOPE = "get_user_info";
    public static final String WX_APP_ID = "wx00000000000001";
    public static final String WX_SECRET_KEY = "00000000000000000000000000000001";
    public static final int APP_LOGO_RES = R.drawable.ic_launcher;
    public static final String product = "rtool";
}
