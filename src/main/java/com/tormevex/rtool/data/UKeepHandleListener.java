/*
 * Listener for these data requests; both callbacks are empty, so results and failures are
 * discarded.
 */
package com.tormevex.rtool.data;

import com.tormevex.rtool.common.dta.HttpModuleHandleListener;

class UKeepHandleListener implements HttpModuleHandleListener {
    private final UKeepDataMan ukeepDataMan;

    UKeepHandleListener(UKeepDataMan ukeepDataMan) {
        this.ukeepDataMan = ukeepDataMan;
    }

    @Override
    public void onComplete(Object obj, Object httpData) {
    }

    @Override
    public void onFail(Object obj, String msg) {

    }
}
