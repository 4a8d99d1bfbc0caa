/*
 * Ignores the response text and returns a new empty map each time, so nothing from the reply is
 * parsed.
 */
package com.tormevex.rtool.data;

import com.tormevex.rtool.common.dta.IHttpJsonConvert;

import java.util.HashMap;

class UKeepJsonConvert implements IHttpJsonConvert {
    private final UKeepDataMan ukeepDataMan;

    UKeepJsonConvert(UKeepDataMan ukeepDataMan) {
        this.ukeepDataMan = ukeepDataMan;
    }

    @Override
    public Object convert(String json) {
        return new HashMap<String, String>();
    }
}
