/*
 * Receives WeChat's callback intent and passes it to the SDK handler; a successful auth response
 * starts a worker thread that exchanges the code and signs the user in. The activity finishes
 * right away and shows nothing.
 */
package com.tormevex.rtool.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tormevex.rtool.login.LoginUtils;
import com.tormevex.rtool.login.UserConfig;
import com.tormevex.rtool.user.UserManager;
import com.tormevex.rtool.util.ToastUtil;

import de.greenrobot.event.EventBus;

/** WeChat answers a sign-in here: the auth code is exchanged for the user, who is signed in; the login screen then opens the session. */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent hands the delivered result to onReq or onResp.
        WXAPIFactory.createWXAPI(this, UserConfig.WX_APP_ID, false).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Anything other than a successful SendAuth response, such as a cancel or a share result,
        // is ignored.
        if (!(resp instanceof SendAuth.Resp) || resp.errCode != BaseResp.ErrCode.ERR_OK) {
            return;
        }
        final String code = ((SendAuth.Resp) resp).code;
        // The exchange runs off the main thread; ToastUtil moves the failure toast back onto the
        // main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // loginWeixin returns false when the exchanged JSON fails to parse or has no
                // openid.
                if (UserManager.getInstance().loginWeixin(LoginUtils.loginBack(code), UserConfig.product)) {
                    // Listeners subscribed to the String event "refresh" pick up the new sign-in.
                    EventBus.getDefault().post("refresh");
                } else {
                    ToastUtil.show("登录失败");
                }
            }
        }).start();
    }
}
