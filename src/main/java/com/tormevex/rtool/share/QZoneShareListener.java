/*
 * Handles the Qzone button: shares the title and target URL, with cflag set to 1, through the
 * helper's existing Tencent instance, then closes the popup.
 */
package com.tormevex.rtool.share;

import android.os.Bundle;
import android.view.View;

class QZoneShareListener implements View.OnClickListener {
    final ShareHelper helper;

    QZoneShareListener(ShareHelper shareHelper) {
        helper = shareHelper;
    }

    @Override
    public void onClick(View v) {
        Bundle params = new Bundle();
        params.putInt("cflag",1);
        params.putString("title", helper.title);
        params.putString("targetUrl", helper.targetUrl);

        helper.tencentApi.shareToQQ(helper.activity, params, new QZoneShareCallback(this, helper));
        helper.popupWindow.dismiss();
    }
}
