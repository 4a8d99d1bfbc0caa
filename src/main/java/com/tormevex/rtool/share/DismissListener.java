/*
 * Closes the share popup when the popup's root view, which fills the screen, is tapped.
 */
package com.tormevex.rtool.share;

import android.view.View;

class DismissListener implements View.OnClickListener {
    final ShareHelper helper;

    DismissListener(ShareHelper shareHelper) {
        helper = shareHelper;
    }

    @Override
    public void onClick(View v) {
        helper.popupWindow.dismiss();
    }
}
