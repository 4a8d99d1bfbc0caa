package com.tormevex.rtool.common.dta;

/**
 * Turns a response body into the object handed to HttpModuleHandleListener.onComplete.
 */
public interface IHttpJsonConvert {
    Object convert(String json);
}
