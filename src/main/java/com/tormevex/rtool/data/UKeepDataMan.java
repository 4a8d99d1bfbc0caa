/*
 * Sends a data string with a type tag to a remote handler and ignores the outcome: the reply is
 * converted to an empty map, and the listener does nothing with either result. The class is a
 * lazily created singleton with a private constructor.
 */
package com.tormevex.rtool.data;

import com.tormevex.rtool.AppContext;
import com.tormevex.rtool.common.dta.SuperDataMan;
import com.tormevex.rtool.util.NetworkUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UKeepDataMan extends SuperDataMan {

    private static UKeepDataMan instance;

    public static synchronized UKeepDataMan getInstance() {
        if (instance == null)
            instance = new UKeepDataMan();

        return instance;
    }

    private UKeepDataMan() {
    }

    /**
     * Returns silently when offline or when data is null. data is URL-encoded as UTF-8 into the
     * "values" form pair, while type is appended to the query string as given. If encoding throws,
     * the request is sent with no pairs.
     */
    public void sendUKeepData(String data, String type) {
        if (!NetworkUtil.isNetworkAvailable(AppContext.getContext()))
            return;

        if (data == null)
            return;
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        try {
            NameValuePair pair = new BasicNameValuePair("values", URLEncoder.encode(data, "utf-8"));
            pairs.add(pair);
        } catch (Exception e) {
        }

        String url = "http://server.service.example/dushuapi/api.s?h=UKeepHandler&type="+type;
        handle(url, pairs, new UKeepHandleListener(this), new UKeepJsonConvert(this));

    }

}
