/*
 * Handles the WeChat button: closes the popup and shares the title and target URL through
 * WeChatShareUtil, passing false as the third argument.
 */
package com.tormevex.rtool.share;

import android.graphics.BitmapFactory;
import android.view.View;

import com.tormevex.rtool.R;
import com.tormevex.rtool.util.WeChatShareUtil;

class WeChatSessionListener implements View.OnClickListener {
    final ShareHelper helper;

    WeChatSessionListener(ShareHelper shareHelper) {
        helper = shareHelper;
    }

    @Override
    public void onClick(View v) {
        helper.popupWindow.dismiss();
        
        // Without a thumbnail, the launcher icon is decoded once and kept in the helper for later
        // shares.
        if(helper.thumbnail == null){
        	 helper.thumbnail = BitmapFactory.decodeResource(helper.activity.getResources(),
                     R.drawable.ic_launcher);
        }
        WeChatShareUtil.shareToWeChat(helper.wxApi, helper.thumbnail, false, helper.title, helper.targetUrl);
        helper.popupWindow.dismiss();
    }
}
