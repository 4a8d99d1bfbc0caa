/*
 * Takes the downloaded position-id text, saves it where AdPositionDataMan.getPositionIds reads it,
 * parses it into integers and hands the list to the caller's listener.
 */
package com.tormevex.rtool.data;

import com.tormevex.rtool.common.dta.HttpModuleHandleListener;

import java.util.ArrayList;
import java.util.List;

class AdPositionHandleListener implements HttpModuleHandleListener {
    private final HttpModuleHandleListener finishListener;
    private final String positionName;

    AdPositionHandleListener(AdPositionDataMan adPositionDataMan, HttpModuleHandleListener finishListener, String positionName) {
        this.finishListener = finishListener;
        this.positionName = positionName;
    }

    @Override
    public void onFail(Object obj, String msg) {
        // A null finish listener is allowed; in that case results and failures are dropped.
        if (finishListener != null)
            finishListener.onFail(obj, msg);
    }

    @Override
    public void onComplete(Object obj, Object httpData) {
        // The raw text is saved before parsing, so even a badly formed reply replaces the stored
        // ids.
        AdPositionDataMan.savePref(AdPositionDataMan.AD_POSITION_IDS + "_" + positionName, (String) httpData);
        List<Integer> positionIds = new ArrayList<Integer>();

        // Parses the same way as getPositionIds: entries up to the first bad token are kept.
        try {

            String[] tmps = ((String) httpData).split(",");

            for (String tmp : tmps)
                positionIds.add(Integer.parseInt(tmp));

        } catch (Exception e) {

        }

        if (finishListener != null)
            finishListener.onComplete(obj, positionIds);
    }
}
