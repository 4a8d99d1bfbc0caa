// Stands in for the old WeChat SDK's factory: the API handle keeps every request sent in WXAPIFactory.sent; a sign-in
// request is answered as WeChat does, by starting the app's <package>.wxapi.WXEntryActivity with the auth code of the
// setting rtool.weixin.code.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
    public static final List<BaseReq> sent = new ArrayList<BaseReq>();

    static final String COMMAND = "_wxapi_command_type", CODE = "_wxapi_sendauth_resp_token", STATE = "_wxapi_sendauth_resp_state";
    static final int COMMAND_SENDAUTH = 1;

    /**
     * checkSignature is ignored here; the WeChat SDK uses it to verify the installed WeChat app.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            boolean registered;

            @Override
            public boolean registerApp(String id) {
                registered = id != null && id.equals(appId);
                return registered;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!registered) {
                    return false;
                }
                sent.add(req);
                if (req instanceof SendAuth.Req) {
                    // Unlike the WeChat SDK, no WeChat app opens or asks the user: the entry
                    // activity starts at once.
                    Intent it = new Intent().setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
                    it.putExtra(COMMAND, COMMAND_SENDAUTH);
                    it.putExtra(CODE, System.getProperty("rtool.weixin.code", "WXTEST0001"));
                    it.putExtra(STATE, ((SendAuth.Req) req).state);
                    context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || intent.getIntExtra(COMMAND, 0) != COMMAND_SENDAUTH) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.code = intent.getStringExtra(CODE);
                resp.state = intent.getStringExtra(STATE);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
