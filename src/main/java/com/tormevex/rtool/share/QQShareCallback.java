/*
 * Adds success and failure toasts, shown on the sharing activity, to the base ShareCallback
 * handling of a QQ share.
 */
package com.tormevex.rtool.share;

import com.tormevex.rtool.util.ToastUtil;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

class QQShareCallback extends ShareHelper.ShareCallback {
    final QQShareListener outerListener;

    QQShareCallback(QQShareListener listener, ShareHelper helper) {
        // ShareCallback is an inner class, so helper.super() gives it this helper as its enclosing
        // instance.
        helper.super();
        outerListener = listener;
    }

    @Override
    protected void onSuccess(JSONObject response) {
        super.onSuccess(response);
        ToastUtil.show(outerListener.helper.activity, "分享成功");
    }

    @Override
    public void onError(UiError e) {
        super.onError(e);
        ToastUtil.show(outerListener.helper.activity, "分享失败");
    }
}
