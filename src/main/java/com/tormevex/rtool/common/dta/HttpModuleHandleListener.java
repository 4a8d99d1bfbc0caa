package com.tormevex.rtool.common.dta;

/**
 * Result of a data request, called on the main thread; tag names the request (SuperDataMan passes its params).
 */
public interface HttpModuleHandleListener {
    void onComplete(Object tag, Object result);

    void onFail(Object tag, String msg);
}
