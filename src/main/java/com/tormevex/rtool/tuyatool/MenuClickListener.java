package com.tormevex.rtool.tuyatool;

import android.view.View;

/** A tap on the floating button opens the doodle. */
class MenuClickListener implements View.OnClickListener {
    final FloatViewService service;

    MenuClickListener(FloatViewService floatViewService) {
        service = floatViewService;
    }

    @Override
    public void onClick(View v) {
        new DoodleDialog(service).show();
    }
}
