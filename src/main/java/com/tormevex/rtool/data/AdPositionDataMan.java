/*
 * Keeps lists of integer ad position ids for each position name. getPositionIds reads them from a
 * stored comma-separated preference. fetchPositionIds downloads fresh text, which
 * AdPositionHandleListener saves under the same key and parses. The class is a lazily created
 * singleton.
 */
package com.tormevex.rtool.data;

import com.tormevex.rtool.AppContext;
import com.tormevex.rtool.common.dta.HttpModuleHandleListener;
import com.tormevex.rtool.common.dta.SuperDataMan;
import com.tormevex.rtool.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public class AdPositionDataMan extends SuperDataMan {

    private static AdPositionDataMan instance;

    public static synchronized AdPositionDataMan getInstance() {
        if (instance == null)
            instance = new AdPositionDataMan();

        return instance;
    }

    public static final String AD_POSITION_IDS = "ad_position_ids";


    /**
     * Falls back to "3" when nothing is stored. Parsing stops at the first token that is not an
     * integer and keeps the ids before it: "5,7,x,9" gives [5,7], and an empty string gives an
     * empty list.
     */
    public List<Integer> getPositionIds(String positionName) {
        String ids = getPref(AD_POSITION_IDS + "_" + positionName, "3");
        List<Integer> positionIds = new ArrayList<Integer>();

        try {
            String[] tmps = ids.split(",");

            for (String tmp : tmps)
                positionIds.add(Integer.parseInt(tmp));

        } catch (Exception e) {

        }
        return positionIds;
    }

    public void fetchPositionIds(final String positionName, final HttpModuleHandleListener finishListener) {
        requestPositionIds(positionName, new AdPositionHandleListener(this, finishListener, positionName));
    }

    public void requestPositionIds(final String positionName, HttpModuleHandleListener listener) {
        // Returns without calling the listener when there is no network connection.
        if (!NetworkUtil.isNetworkAvailable(AppContext.getContext()))
            return;

        String url = "http://positions.service.example/"+positionName+".txt";
        // StringJsonConvert passes the body through unchanged, so the listener receives the raw
        // comma-separated text.
        handle(url, new Object(), listener, new StringJsonConvert(this));
    }


}
