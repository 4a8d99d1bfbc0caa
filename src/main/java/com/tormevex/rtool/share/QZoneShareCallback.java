/*
 * Handles a Qzone share reply the same way as the base callback, then shows a toast through
 * ToastUtil without passing an activity.
 */
package com.tormevex.rtool.share;

import com.tormevex.rtool.util.ToastUtil;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

class QZoneShareCallback extends ShareHelper.ShareCallback {
    final QZoneShareListener outerListener;

    QZoneShareCallback(QZoneShareListener listener, ShareHelper helper) {
        // Binds the inner ShareCallback to this helper as its enclosing instance.
        helper.super();
        outerListener = listener;
    }

    @Override
    protected void onSuccess(JSONObject response) {
        super.onSuccess(response);
        ToastUtil.show("分享成功");
    }

    @Override
    public void onError(UiError e) {
        super.onError(e);
        ToastUtil.show("分享失败");
    }
}
