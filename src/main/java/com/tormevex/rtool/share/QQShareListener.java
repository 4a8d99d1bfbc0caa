/*
 * Handles the QQ button: closes the popup, fills a Bundle from the helper's state and shares it
 * through Tencent with a QQShareCallback. isImageShare chooses between an image share by local
 * file path and a link share with title and target URL.
 */
package com.tormevex.rtool.share;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.tormevex.rtool.login.UserConfig;
import com.tencent.tauth.Tencent;

class QQShareListener implements View.OnClickListener {
    final ShareHelper helper;

    QQShareListener(ShareHelper shareHelper) {
        helper = shareHelper;
    }

    @Override
    public void onClick(View v) {
    	Log.d("sp", "qqshare");
        helper.popupWindow.dismiss();
        // Replaces the Tencent instance made in initViews with one tied to the application
        // context.
        helper.tencentApi = Tencent.createInstance(UserConfig.QQ_APP_ID,
                helper.activity.getApplicationContext());
        Bundle params = new Bundle();
        if (helper.isImageShare) {
            try {
                String imageLocalUrl = helper.imagePath;

                // A null or empty path becomes an empty string, so the key is always present in
                // the bundle.
                if (TextUtils.isEmpty(imageLocalUrl)) {
                    imageLocalUrl = "";
                }
                params.putString("imageLocalUrl", imageLocalUrl);
            } catch (Exception e) {
            }
            params.putInt("req_type", 5);
            params.putString("appName", "示例应用");
        } else {
            params.putInt("req_type", 1);
            params.putString("title", helper.title);
            params.putString("targetUrl", helper.targetUrl);
        }
        helper.tencentApi.shareToQQ(helper.activity, params, new QQShareCallback(this,
                helper));
    }
}
