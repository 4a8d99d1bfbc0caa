// Stands in for the old WeChat SDK's handler of the requests and responses WeChat sends to the app.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
