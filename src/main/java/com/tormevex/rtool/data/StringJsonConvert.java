/*
 * Returns the response body unchanged, so ad position listeners receive the raw text.
 */
package com.tormevex.rtool.data;

import com.tormevex.rtool.common.dta.IHttpJsonConvert;

class StringJsonConvert implements IHttpJsonConvert {
    private final AdPositionDataMan adPositionDataMan;

    StringJsonConvert(AdPositionDataMan adPositionDataMan) {
        this.adPositionDataMan = adPositionDataMan;
    }

    @Override
    public Object convert(String json) {
        return json;
    }
}
